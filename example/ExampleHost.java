import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Objects.CObject;

import Services.CBinaryFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Example host: plays the game engine's part for one CRunmoogame object. It builds the object's
 * property block from a properties file, runs a frame about every 20 ms and, between frames,
 * carries out the next line typed on standard input:
 *   act N p1 p2 ...   cnd N p ...   exp N [p]   obj NAME X Y DIR SPEED   show NAME   wait MS   quit
 * A parameter is a number, a "quoted string" or the name of an object. Every event the object
 * raises prints as "event N".
 */
public class ExampleHost
{
	/**
	 * Each text field takes 129 bytes, and text() copies at most 128 chars, so every field ends
	 * with at least one zero byte.
	 */
	private static final int TEXT_SIZE = 0x81;

	private CRunmoogame object = new CRunmoogame();
	private Map<String, CObject> objects = new HashMap<String, CObject>();

	/**
	 * The property block exactly as CRunmoogame.createRunObject reads it; a key left out gives 0
	 * or "".
	 */
	public static byte[] propertyBlock(Properties p)
	{
		// The size must match the writes below, or a put throws BufferOverflowException: 12 + 1 +
		// 4 * 129 + 1 + 1 + 4 + 11 + 24 = 570 bytes.
		ByteBuffer b = ByteBuffer.allocate(4 + 4 + 4 + 1 + 4 * TEXT_SIZE + 1 + 1 + 4 + 11 + 6 * 4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		// The first int is always written as 0.
		b.putInt(0);
		b.putInt(number(p, "forceIMI"));
		b.putInt(number(p, "port"));
		// The cast keeps only the low 8 bits, so 300 is written as 44.
		b.put((byte) number(p, "server"));
		text(b, p.getProperty("motd", ""));
		b.put((byte) number(p, "guaranteed"));
		// The full id goes in the int after the type byte, whatever the type byte holds.
		int recipient = number(p, "recipient");
		// 0 (the server) and -1 (the channel) stand in the type byte; any other is a user id
		b.put((byte) (recipient == 0 || recipient == -1 ? recipient : 1));
		b.putInt(recipient);
		text(b, p.getProperty("iniFile", ""));
		text(b, p.getProperty("iniGroup", ""));
		text(b, p.getProperty("iniItem", ""));
		String bytes[] = { "objX", "objY", "objDir", "objSpeed", "objA", "objB", "objC", "objFlags", "drMethod",
			"routing", "dirTracking" };
		for (int i = 0; i < bytes.length; i++)
			b.put((byte) number(p, bytes[i]));
		String ints[] = { "frameDelay", "threshold", "projection", "smooth", "selectionType", "delivery" };
		for (int i = 0; i < ints.length; i++)
			b.putInt(number(p, ints[i]));
		return b.array();
	}

	private static int number(Properties p, String key)
	{
		// A missing key reads as "0". A value that is not a number throws NumberFormatException,
		// and from main that ends the program.
		return Integer.parseInt(p.getProperty(key, "0").trim());
	}

	private static void text(ByteBuffer b, String s)
	{
		byte bytes[] = new byte[TEXT_SIZE];
		// Each char is cut to its low 8 bits, so 'é' becomes 0xE9. Chars past the 128th are
		// dropped.
		for (int i = 0; i < s.length() && i < TEXT_SIZE - 1; i++)
			bytes[i] = (byte) s.charAt(i);
		b.put(bytes);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.out.println("usage: ExampleHost FILE.properties");
			return;
		}
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		p.load(in);
		in.close();
		new ExampleHost().run(p);
	}

	private void run(Properties p) throws InterruptedException
	{
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread("StandardInput")
		{
			public void run()
			{
				try
				{
					BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
					for (String line = r.readLine(); line != null; line = r.readLine())
						lines.put(line);
				} catch (Exception e)
				{
				}
				// Added when input ends or reading fails, so the loop ends and the object is still
				// destroyed. The queue is unbounded, so add never blocks.
				lines.add("quit");
			}
		};
		// A daemon thread blocked in readLine does not keep the JVM alive after quit.
		reader.setDaemon(true);
		reader.start();

		object.createRunObject(new CBinaryFile(propertyBlock(p)), null, 0);
		long resume = 0;
		while (true)
		{
			object.handleRunObject();
			printEvents();
			// Frames keep running during a wait. Only commands are held back until resume.
			Thread.sleep(20);
			if (System.currentTimeMillis() < resume)
				continue;
			// poll rather than take, so frames go on when no line has been typed.
			String line = lines.poll();
			if (line == null)
				continue;
			List<String> words = words(line);
			if (words.isEmpty())
				continue;
			String command = words.get(0);
			if (command.equals("quit"))
				break;
			try
			{
				// A "wait" with no number throws IndexOutOfBoundsException, which is caught and
				// printed below like any other bad command.
				if (command.equals("wait"))
					resume = System.currentTimeMillis() + Integer.parseInt(words.get(1));
				else
					command(command, words);
			} catch (RuntimeException e)
			{
				System.out.println("error: " + e);
			}
			// Printed here so that events raised by the command show up before the next frame.
			printEvents();
		}
		object.destroyRunObject(false);
		// Destroying the object can raise events, such as disconnects, so they are printed once
		// more.
		printEvents();
	}

	private void command(String command, List<String> words)
	{
		if (command.equals("obj"))
		{
			CObject o = objects.get(words.get(1));
			if (o == null)
				objects.put(words.get(1), o = new CObject());
			o.hoX = Integer.parseInt(words.get(2));
			o.hoY = Integer.parseInt(words.get(3));
			o.roc.rcDir = Integer.parseInt(words.get(4));
			o.roc.rcSpeed = Integer.parseInt(words.get(5));
		} else if (command.equals("show"))
		{
			CObject o = objects.get(words.get(1));
			// An unknown name gives a NullPointerException, which is printed as an error.
			System.out.println(words.get(1) + " " + o.hoX + " " + o.hoY + " " + o.roc.rcDir + " " + o.roc.rcSpeed + " "
				+ o.rov.rvValues[0] + " " + o.rov.rvValues[1] + " " + o.rov.rvValues[2] + " " + o.rov.rvValueFlags);
		} else
		{
			int num = Integer.parseInt(words.get(1));
			// "act N" with no parameters gives an empty array. A bare "act" throws at words.get(1)
			// first.
			Object params[] = new Object[words.size() - 2];
			for (int i = 0; i < params.length; i++)
				params[i] = parameter(words.get(i + 2));
			if (command.equals("act"))
				object.action(num, new CActExtension(params));
			else if (command.equals("cnd"))
				System.out.println(object.condition(num, new CCndExtension(params)));
			else if (command.equals("exp"))
			{
				// With no parameter, expParam keeps whatever an earlier exp set.
				if (params.length > 0)
					object.ho.expParam = params[0] instanceof String ? new CValue((String) params[0])
						: new CValue((Integer) params[0]);
				System.out.println(object.expression(num));
			} else
				System.out.println("unknown command: " + command);
		}
	}

	private Object parameter(String word)
	{
		if (word.startsWith("\""))
			return word.substring(1);
		// A defined object name wins over a number. Any other word must parse as an int, or it
		// throws NumberFormatException.
		if (objects.containsKey(word))
			return objects.get(word);
		return Integer.valueOf(word);
	}

	// A "quoted string" stays one word, kept with its opening quote.
	private static List<String> words(String line)
	{
		List<String> words = new ArrayList<String>();
		int i = 0;
		while (i < line.length())
		{
			// Only spaces separate words, so a tab stays inside a word.
			if (line.charAt(i) == ' ')
				i++;
			else if (line.charAt(i) == '"')
			{
				int end = line.indexOf('"', i + 1);
				if (end < 0)
					end = line.length();
				words.add(line.substring(i, end));
				// This skips the closing quote. With no closing quote, i passes the end and the
				// loop stops.
				i = end + 1;
			} else
			{
				int end = line.indexOf(' ', i);
				if (end < 0)
					end = line.length();
				words.add(line.substring(i, end));
				i = end;
			}
		}
		return words;
	}

	private void printEvents()
	{
		for (int i = 0; i < object.ho.events.size(); i++)
			System.out.println("event " + object.ho.events.get(i));
		// Cleared after printing, so each event prints once.
		object.ho.events.clear();
	}
}
