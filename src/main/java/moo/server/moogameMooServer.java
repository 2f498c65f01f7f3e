/*
 * Runs a TCP game server: HostServer opens a listening socket, starts a listen thread that starts
 * a handler thread per client, and appends the server to a singly linked chain that starts at
 * thisObject.moo.headServer. Connections and sessions live in two synchronized lists, and every
 * lookup, broadcast and teardown locks the list while it walks it. Disconnect unlinks the server
 * from the chain, closes the socket, then tears down sessions before connections and fires the On*
 * hooks for each. OnMsgFromClient decodes INI load and save commands and answers loads on the
 * sending connection.
 */
package moo.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import moo.moogameINI;
import moo.moogameMooStats;

import obviRel.CRunmoogame;

public class moogameMooServer {
	private ServerSocket serverSocket = null;
	/**
	 * Set true only after the socket opens and the listen thread starts; HostServer uses it to
	 * refuse a second start, and Disconnect clears it first.
	 */
	private boolean isValid = false;

	private int version = 3;

	/**
	 * Command codes in the first byte of a client message; the last two are the type bytes of the
	 * replies to the two load commands.
	 */
	private static final int MOOGAME_INISAVEVALUE = 11;
	private static final int MOOGAME_INISAVESTRING = 12;
	private static final int MOOGAME_INILOADVALUE = 13;
	private static final int MOOGAME_INILOADSTRING = 14;
	private static final int MOOGAME_INIVALUE = 15;
	private static final int MOOGAME_INISTRING = 16;

	private String MessageOfTheDay = "JMooGame";
	private String serverIP = "127.0.0.1";
	private int serverPort = 1203;

	/**
	 * Synchronized wrappers guard single calls only, so each iteration below also holds the list's
	 * own lock.
	 */
	private List connectionList = Collections.synchronizedList(new ArrayList(8));
	private List sessionList = Collections.synchronizedList(new ArrayList(8));
	/**
	 * Opaque per-server data for callers; the server only stores and returns it.
	 */
	private Object pntObject = null;
	private long totalConnections = 0;
	private long totalSessions = 0;

	private CRunmoogame thisObject = null;

	/**
	 * Link to the following server in the chain headed by thisObject.moo.headServer; null at the
	 * tail.
	 */
	private moogameMooServer nextServer = null;
	private moogameMooStats stats = new moogameMooStats();

	
	public moogameMooServer(CRunmoogame _thisObject)
	{
		thisObject = _thisObject;
	}

	public void HostServer(int port) 
	{
		// Already hosting: the call is ignored, so one object never owns two listening sockets.
		if (isValid == true) return;

		try {
			serverPort = port;
			// If binding fails the exception is swallowed below, isValid stays false and the
			// server is not added to the chain.
			serverSocket = new ServerSocket(serverPort);
			// Replaces the default address with the local address the new socket is bound to.
			serverIP = serverSocket.getInetAddress().getHostAddress();
			new moogameMooServerListenThread(serverSocket,this).start();
			isValid = true;

			moogameMooServer temp = null;

			// An empty chain makes this server its head; otherwise the walk leaves temp at the
			// tail, where this server is appended.
			if (thisObject.moo.headServer == null)
			{
				thisObject.moo.headServer = this;
			}
			else
			{
				// walk to the last server in the chain
				for (moogameMooServer current = thisObject.moo.headServer; current != null; current = current.getNextServer())
				{
					temp = current;
				}

				temp.nextServer = this;
			}

		} catch ( Exception e) {
		}
	}

	public void HostServer()
	{
		HostServer(1203);
	}


	public String  GetServerIP() 
	{
		return serverIP;
	}

	public String GetMOTD() 
	{
		return MessageOfTheDay;
	}

	public int GetVersion() 
	{
		return version;
	}

	public int GetPort() 
	{
		return serverPort;
	}

	public int GetConnectionCount() 
	{
		return connectionList.size();
	}

	public int GetSessionCount() 
	{
		return sessionList.size();
	}

	public long GetTotalConnections() 
	{
		return totalConnections;
	}

	public long GetTotalSessions() 
	{
		return totalSessions;
	}

	public moogameMooServer getNextServer()
	{
		return nextServer;
	}

	public void SetPrivateData(Object pnt) 
	{
		pntObject = pnt;
	}

	public Object GetPrivateData() 
	{
		return pntObject;
	}

	public moogameMooConnection GetConnection(int num) 
	{
		synchronized(connectionList)
		{	
			// Out-of-range indexes, negative or past the end, give null rather than an exception.
			if ((num < 0) || (num >= connectionList.size())) return null; 
			return (moogameMooConnection) connectionList.get(num);
		}
	}

	public int FindConnection(moogameMooConnection conn) 
	{
		synchronized(connectionList)
		{	
			for (int i=0; i<connectionList.size(); i++) 
			{
				// Compares by identity, not equals, and returns -1 when the object is not in the
				// list.
				if(conn == (moogameMooConnection) connectionList.get(i)) 
				{
					return i;
				}
			}
		}
		return -1;
	}

	public moogameMooConnection FindConnection(int id) 
	{
		synchronized(connectionList)
		{	
			for(int i=0; i<connectionList.size(); i++) 
			{
				// Returns the first connection whose id matches, or null if none does.
				if(id == ((moogameMooConnection) connectionList.get(i)).GetId())
				{
					return (moogameMooConnection) connectionList.get(i);
				}
			}
		}
		return null;
	}

	public moogameMooSession GetSession(int num) 
	{
		synchronized(sessionList)
		{	
			if ((num<0) || (num >= sessionList.size())) return null; 
			return (moogameMooSession) sessionList.get(num);
		}
	}

	public int FindSession(moogameMooSession sess) 
	{
		synchronized(sessionList)
		{	
			for(int i=0; i<sessionList.size(); i++) 
			{
				if (sess == (moogameMooSession) sessionList.get(i) )
				{
					return i;
				}
			}
		}
		return -1;
	}

	public boolean IsValid() 
	{
		return isValid;
	}

	public void SetMOTD ( String theSet) 
	{
		MessageOfTheDay = theSet;
	}


	/**
	 * Order matters: the server leaves the chain and its socket closes before the lists are
	 * emptied, so the listen loop sees a closed socket and stops.
	 */
	public void Disconnect () 
	{
		try
		{
			isValid = false;
			moogameMooServer last = null;
			moogameMooServer current = thisObject.moo.headServer;

			while (current != null)
			{
				// Walks the chain keeping the previous node; removing the head moves headServer,
				// any other node is bypassed through last.nextServer.
				if (current != this)
				{
					last = current;
					current = current.getNextServer();
				}
				else
				{
					if (last == null) thisObject.moo.headServer = current.getNextServer();
					else last.nextServer = current.getNextServer();
					break;
				}
			}

			// Closing the socket makes the listen thread's blocked accept throw, which ends that
			// thread.
			if (serverSocket != null)
			{
				serverSocket.close();
			}
		} 
		catch ( IOException e ) 
		{
		} 

		// Sessions go first; each is invalidated, emptied of its connections and reported to
		// OnSessionDestroyed while the session lock is held.
		synchronized(sessionList)
		{	
			Iterator it = sessionList.iterator();
			while(it.hasNext()) 
			{
				moogameMooSession ps = (moogameMooSession) it.next();
				ps.SetValid(false);
				ps.RemoveAllConnections();
				OnSessionDestroyed(ps);
			}
			sessionList.clear();
		}

		// Each connection is invalidated, disconnected and reported to OnDeadConnection under the
		// connection lock, then the list is cleared.
		synchronized(connectionList)
		{	
			Iterator it2 = connectionList.iterator();
			while (it2.hasNext()) 
			{
				moogameMooConnection c = (moogameMooConnection) it2.next();
				c.SetValid(false);
				c.Disconnect();
				OnDeadConnection(c);
			}
			connectionList.clear();
		}
	}




	public void DestroyAllConnections() 
	{
		synchronized(sessionList) 
		{	
			Iterator it = sessionList.iterator();
			while (it.hasNext()) 
			{
				moogameMooSession ps = (moogameMooSession) it.next();
				ps.SetValid(false);
				ps.RemoveAllConnections();
				OnSessionDestroyed(ps);
			}
			sessionList.clear();
		}

		synchronized(connectionList) 
		{
			Iterator it = connectionList.iterator();
			while (it.hasNext()) 
			{
				moogameMooConnection c = (moogameMooConnection) it.next();
				c.SetValid(false);
				c.Disconnect();
				OnDeadConnection(c);
			}
			connectionList.clear();
		}
	}

	public void DestroyAllSessions() 
	{
		synchronized(sessionList)
		{	
			Iterator it = sessionList.iterator();
			while (it.hasNext()) 
			{
				moogameMooSession ps = (moogameMooSession) it.next();
				ps.SetValid(false);
				ps.RemoveAllConnections();
				OnSessionDestroyed(ps);
			}
			sessionList.clear();
		}
	}

	/**
	 * The session is always marked invalid, but its connections are removed and the hook fires
	 * only if it was still in the list, so a second call does no more.
	 */
	public void DestroySession(moogameMooSession mySession) 
	{
		synchronized(sessionList)
		{	
			mySession.SetValid(false);
			if (sessionList.remove(mySession))
			{	
				mySession.RemoveAllConnections();
				OnSessionDestroyed(mySession);
			}
		}
	}

	public void DestroyConnection(moogameMooConnection theConn) 
	{
		synchronized(connectionList)
		{
			theConn.SetValid(false);
			if (connectionList.remove(theConn))
			{
				// SignOffAll and the hook run only on the first removal, while Disconnect below
				// runs on every call.
				theConn.SignOffAll();
				OnDeadConnection(theConn);
			}
			theConn.Disconnect();
		}
	}

	/**
	 * Sends to every connection in list order, under the lock so no connection is added or removed
	 * meanwhile.
	 */
	public void SendText(String text, int msgType) 
	{
		synchronized(connectionList)
		{
			Iterator it = connectionList.iterator();
			while(it.hasNext())
			{
				moogameMooConnection c = (moogameMooConnection) it.next();
				c.SendText(text,msgType);
			}
		}
	}


	public void BlastText(String text, int msgType) 
	{
		SendText(text, msgType);
	}

	protected boolean AddConnection(moogameMooConnection conn) 
	{
		boolean result = false;
		synchronized(connectionList)
		{	
			// totalConnections counts every add and is never lowered, unlike GetConnectionCount,
			// which reports the current list size.
			totalConnections++;
			result = connectionList.add(conn);
		}
		return result;
	}

	protected boolean AddSession(moogameMooSession sess) 
	{
		boolean result = false;	
		synchronized(sessionList) 
		{	
			// totalSessions likewise only grows.
			totalSessions++;
			result = sessionList.add(sess);
		}
		return result;
	}

	public moogameMooSession FindSession(String name) 
	{
		synchronized(sessionList)
		{	
			moogameMooSession current = null;
			Iterator it = sessionList.iterator();
			while(it.hasNext()) 
			{
				current = (moogameMooSession) it.next();
				// Calls equals on name, so a null name throws NullPointerException; returns the
				// first match.
				if(name.equals(current.GetName()))
				{
					return current;
				}
			}
			return null;
		}
	}

	public moogameMooSession FindSession(int id) 
	{
		synchronized(sessionList) 
		{	
			moogameMooSession current = null;
			Iterator it = sessionList.iterator();
			while (it.hasNext())
			{
				current = (moogameMooSession) it.next();
				if(id == current.GetId())
				{
					return current;
				}
			}
			return null;
		}
	}

	//  virtual functions
	public void OnNewConnection(moogameMooConnection conn) 
	{

	}

	public void OnDeadConnection(moogameMooConnection conn) 
	{

	}

	/**
	 * Empty hooks for subclasses; the teardown methods call OnSessionDestroyed and
	 * OnDeadConnection while holding the matching list lock.
	 */
	public void OnSessionCreated(moogameMooSession newSession, moogameMooConnection newUser) 
	{

	}

	public void OnSessionDestroyed(moogameMooSession closedSession) 
	{

	}

	public void OnSessionJoined(moogameMooConnection connectionJoining, moogameMooSession joiningSession) 
	{

	}

	public void OnSessionLeft(moogameMooConnection connectionLeaving, moogameMooSession leavingSession)
	{

	}

	public void OnMsgFromClient(moogameMooConnection sentFrom, String text, int msgType) 
	{
		String aStr = "";
		// ISO-8859-1 maps each char to one byte, so byte offsets match char positions in text.
		byte[] Buf = text.getBytes(StandardCharsets.ISO_8859_1);
		int cmdNum = 0;
		int getedValue = 0;
		int nameSize = 0;
		String filename = "";
		int keySize = 0;
		String keyName = "";
		int sectionSize = 0;
		String sectionName = "";
		String returnValue = "";
		int getedValueSize = 0;
		// An empty message keeps cmdNum 0, which matches no case and is ignored, as are unknown
		// codes.
		if (Buf.length > 0) cmdNum = Buf[0];
		switch (cmdNum)
		{
		case MOOGAME_INISAVEVALUE:
			// Layout: command byte, 2-byte name length, name, 2-byte section length, section,
			// 2-byte key length, key, then the value. With name 4, section 3 and key 2 bytes, the
			// section length sits at 7, the section at 9, the key length at 12, the key at 14 and
			// the value at 16.
			nameSize = thisObject.getShort(Buf,1);
			filename = thisObject.makeINIFilename(thisObject.getString(Buf,3,nameSize));
			sectionSize = thisObject.getShort(Buf,3+nameSize);
			sectionName = thisObject.getString(Buf,5+nameSize,sectionSize);
			keySize = thisObject.getShort(Buf,5+nameSize+sectionSize);
			keyName = thisObject.getString(Buf,7+nameSize+sectionSize,keySize);
			getedValue = thisObject.getInteger(Buf,7+nameSize+sectionSize+keySize);
			aStr = Integer.toString(getedValue);

			moogameINI aINI = new moogameINI();
			aINI.writePrivateProfileString(sectionName, keyName, aStr, filename);

			aINI.saveIni();
			aStr = "";
			break;
		case MOOGAME_INISAVESTRING:
			nameSize = thisObject.getShort(Buf,1);
			filename = thisObject.makeINIFilename(thisObject.getString(Buf,3,nameSize));
			sectionSize = thisObject.getShort(Buf,3+nameSize);
			sectionName = thisObject.getString(Buf,5+nameSize,sectionSize);
			keySize = thisObject.getShort(Buf,5+nameSize+sectionSize);
			keyName = thisObject.getString(Buf,7+nameSize+sectionSize,keySize);
			getedValueSize = thisObject.getShort(Buf,7+nameSize+sectionSize+keySize);
			// The string value runs from just after its length field to the end of the buffer.
			returnValue = thisObject.getString(Buf,9+nameSize+sectionSize+keySize,Buf.length-(9+nameSize+sectionSize+keySize));

			aINI = new moogameINI();
			aINI.writePrivateProfileString(sectionName, keyName, returnValue, filename);

			aINI.saveIni();
			break;
		case MOOGAME_INILOADVALUE:
			nameSize = thisObject.getShort(Buf,1);
			filename = thisObject.makeINIFilename(thisObject.getString(Buf,3,nameSize));
			sectionSize = thisObject.getShort(Buf,3+nameSize);
			sectionName = thisObject.getString(Buf,5+nameSize,sectionSize);
			keySize = thisObject.getShort(Buf,5+nameSize+sectionSize);
			keyName = thisObject.getString(Buf,7+nameSize+sectionSize,keySize);
			aINI = new moogameINI();
			// A missing key reads as "0"; a non-numeric stored value makes parseInt throw
			// NumberFormatException.
			getedValue = Integer.parseInt(aINI.getPrivateProfileString(sectionName, keyName, "0", filename));
			// Reply is the MOOGAME_INIVALUE type byte followed by the integer written from offset
			// 1, sent with message type 0.
			byte[] j = new byte[5];
			j[0] = MOOGAME_INIVALUE;
			thisObject.writeInteger(getedValue,1,j);
			sentFrom.SendText(CRunmoogame.bufferToString(j),0);
			break;
		case	MOOGAME_INILOADSTRING:
			nameSize = thisObject.getShort(Buf,1);
			filename = thisObject.makeINIFilename(thisObject.getString(Buf,3,nameSize));
			sectionSize = thisObject.getShort(Buf,3+nameSize);
			sectionName = thisObject.getString(Buf,5+nameSize,sectionSize);
			keySize = thisObject.getShort(Buf,5+nameSize+sectionSize);
			keyName = thisObject.getString(Buf,7+nameSize+sectionSize,keySize);
			int size = 128;
			aStr = "";
			do
			{
				// size starts at 256 on the first pass and doubles while the value length reaches
				// size-2; a 300-char value loops at 256 (300 >= 254) and stops at 512.
				size = size * 2;
				aINI = new moogameINI();
				aStr = aINI.getPrivateProfileString(sectionName, keyName, "", filename);
			}
			while (aStr.length() >= size-2);
			// Reply is one type byte followed by the string, so the buffer holds length plus one
			// bytes.
			j = new byte[aStr.length() + 1];
			j[0] = MOOGAME_INISTRING;
			thisObject.writeString(aStr,1,j);
			sentFrom.SendText(CRunmoogame.bufferToString(j),0);
			aStr = "";
			break;
		}
	}

	public void readPacket(int size)
	{
		// Each packet size is recorded in this server's stats and also passed on to
		// thisObject.moo.
		stats.recordInPacket(size);
		thisObject.moo.readPacket(size);
	}

	public void writePacket(int size)
	{
		stats.recordOutPacket(size);
		thisObject.moo.writePacket(size);
	}

	public moogameMooStats getStats()
	{
		return stats;
	}

}
