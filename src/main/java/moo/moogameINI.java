package moo;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

// INI Lookalike Class
public class moogameINI 
{
	// Lines inside memory
	ArrayList strings=null;
	
	// File name
	String currentFileName=null;
	
	public moogameINI()
	{
	}
	
	/**
	 * Reloads only when the name differs ignoring case, so edits to the cached lines persist until
	 * another file is requested, which first writes the current one back.
	 */
	public void loadIni(String name)
	{
		// Was a different file name? We need to load it in then.
		boolean bLoad = false;
		if (currentFileName == null)
		{
			bLoad = true;
		}
		else
		{
			if (currentFileName.compareToIgnoreCase(name) != 0)
			{
				bLoad = true;
			}
		}
		
		if (bLoad == true)
		{
			// Save previous file
			saveIni();
			
			// load the file
			currentFileName = name;
			// A missing or unreadable file leaves an empty list, so reads fall back to defaults
			// and the next save creates the file.
			strings = new ArrayList();
		
			try 
			{
				FileReader fr = new FileReader(name);
				LineNumberReader lnr = new LineNumberReader(fr);
				
				while( true )
				{
					String st = lnr.readLine();
					if (st == null)
						break;
				
					strings.add(st);
				}
				
				fr.close();
			} 
			catch (IOException e) 
			{
			}
		}
	}
	
	/**
	 * Does nothing before the first load; rewrites the whole file, ending every line with the
	 * platform separator, and swallows write errors.
	 */
	public void saveIni()
	{
		if (strings == null || currentFileName == null)
		{
			return;
		}
		else
		{
			String separator = System.getProperty("line.separator");
			try 
			{
				FileWriter fw = new FileWriter(currentFileName, false);

				for (int i=0; i<strings.size(); ++i)
				{
					fw.write((String)strings.get(i));
					fw.write(separator);
				}
				
				fw.close();
			}
			catch (IOException e) 
			{
			}
		}
	}

	//
	// Greps a section name
	// 
	int findSection(String sectionName)
	{
		for (int i = 0; i < strings.size(); ++i)
		{
			String s = (String)strings.get(i);
			
			// A header needs "]" after position 0; the name is the text between "[" and the last
			// "]", compared ignoring case.
			if (s.startsWith("["))
			{
				int n;
				n = s.lastIndexOf(']');
				if (n < 1)
				{
					continue;
				}
				if (s.substring(1, n).compareToIgnoreCase(sectionName) == 0)
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	//
	// Greps a key name
	//
	int findKey(int i, String keyName)
	{
		// Scans from the line after a header and stops at the next "[" line, so keys never match
		// across sections; lines without "=" are skipped.
		for (; i < strings.size(); ++i)
		{
			String s = (String)strings.get(i);
			
			// End of section
			if (s.startsWith("["))
			{
				break;
			}
			
			int n = s.indexOf('=');
			if (n < 0)
				continue;
			
			if (s.substring(0, n).compareToIgnoreCase(keyName) == 0)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	//
	// Reads a string in
	//
	public String getPrivateProfileString(String sectionName, String keyName, String defaultString, String fileName)
	{
		loadIni(fileName);
		int nPos = findSection(sectionName);
		
		if (nPos >= 0)
		{
			nPos = findKey(nPos + 1, keyName);
			if (nPos >= 0)
			{
				String s = (String)strings.get(nPos);
				// Returns everything after the first "=", so a value may itself contain "=".
				return s.substring(s.indexOf('=') + 1);
			}
		}
		return defaultString;
	}

	// 
	// Writes a string in
	//
	public void writePrivateProfileString(String sectionName, String keyName, String keyValue, String fileName)
	{
		// WriteKey a value
		loadIni(fileName);
		int nPos = findSection(sectionName);
		
		// A new section and its key are appended at the end of the file.
		if (nPos < 0)
		{
			String s = "[" + sectionName + "]";
			strings.add(s);
			s = keyName + "=" + keyValue;
			strings.add(s);
			return;
		}
		else
		{
			int nKeyLine = findKey(nPos + 1, keyName);
			if (nKeyLine >= 0)
			{
				// Found it, easy
				String s = keyName + "=" + keyValue;
				// The rewritten line uses the caller's key spelling, replacing the old case.
				strings.set(nKeyLine, s);
				return;
			}
			else
			{
				// Go to the end of the section
				for (int i = nPos + 1; i < strings.size(); ++i)
				{
					String s = (String)strings.get(i);
					if (s.startsWith("["))
					{
						s = keyName + "=" + keyValue;
						// Inserting just before the next header keeps the key inside its own
						// section.
						strings.add(i, s);
						return;
					}
				}
				// Not found the next section, wind up at the end of the file
				String s = keyName + "=" + keyValue;
				strings.add(s);
			}
		}
	}

	//
	// Removes a key from a section
	//
	public void deleteItem(String sectionName, String keyName, String fileName)
	{
		// DeleteItem an item
		loadIni(fileName);
		int nSection = findSection(sectionName);
		if (nSection < 0)
			return;
		int nKey = findKey(nSection + 1, keyName);
		if (nKey < 0)
			return;
		// Only the first matching key in the section is removed.
		strings.remove(nKey);
	}
	
	//
	// Removes a complete section
	//
	public void deleteGroup(String sectionName, String fileName)
	{
		loadIni(fileName);
		
		// Find the start
		int nPos = findSection(sectionName);
		if (nPos < 0)
			return;
		
		strings.remove(nPos);
		// After the header goes, lines are removed until the next header or end of file, so the
		// whole section's body goes with it.
		while (nPos < strings.size())
		{
			String s = (String)strings.get(nPos);
			if (s.startsWith("["))
			{
				return;
			}
			strings.remove(nPos);
		}
	}
	
}
