import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Services.CBinaryFile;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Plays the engine's part for the tests: objects are created from a property block as the
 * example host builds it, every frame runs handleRunObject on each of them, and each test ends
 * with every object destroyed and no network thread left.
 */
abstract class MooHarness
{
	// action, condition and expression numbers used here
	static final int CONNECT = 0, DISCONNECT = 1, SIGNON = 2, SIGNOFF = 3, SETNAME = 4, SENDSTRING = 5,
		SENDVALUE = 6, SENDOBJECT = 7, SETOBJECT = 8, SETRECIPIENT = 9, SETINIFILE = 10, SETINIGROUP = 11,
		SETINIITEM = 12, INISAVEVALUE = 13, INISAVESTRING = 14, INILOADVALUE = 15, INILOADSTRING = 16,
		DRADDLOCAL = 17, DRADDREMOTE = 18, DRPAUSE = 19, DRRESUME = 20, DRSELECTOBJECT = 21;
	static final int IS_CONNECTED = 0, ON_CONNECT = 1, ON_DISCONNECT = 2, IS_SIGNED_ON = 3, ON_SIGNON = 4,
		ON_SIGNOFF = 5, IS_CHANNEL_MASTER = 6, ON_STRING = 7, ON_VALUE = 8, ON_OBJECT = 10, ON_USER_IS_HERE = 11,
		ON_USER_JOINED = 12, ON_USER_LEFT = 13, ON_NAME_CHANGED = 14, ON_VALUE_LOADED = 16, ON_STRING_LOADED = 17,
		ON_ERROR = 18;
	static final int GET_ID = 0, GET_USER_COUNT = 5, GET_CHANNEL_MASTER_ID = 9, GET_STRING = 10, GET_VALUE = 11,
		GET_SENDER_ID = 12, GET_SENDER_NAME = 13, GET_USER_ID = 15, GET_USER_NAME = 16, GET_USER_OLD_NAME = 18,
		GET_ERROR_NUMBER = 19, GET_MOTD = 21, GET_INI_VALUE = 24, GET_INI_STRING = 25, STATS_OUT_PACKETS = 29,
		STATS_IN_BYTES = 31, STATS_LAST_OUT_PACKET_SIZE = 59, GET_NUMBER_OF_UPDATES = 60;

	int port;
	private List<CRunmoogame> objects = new ArrayList<CRunmoogame>();

	@BeforeEach
	void freePort() throws Exception
	{
		// Port 0 asks the system for a free port. The socket is closed at once so the server
		// object can bind it.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
	}

	@AfterEach
	void endObjects() throws Exception
	{
		// Destroyed in reverse order of creation, so players end before the server they connect
		// to.
		for (int i = objects.size() - 1; i >= 0; i--)
			objects.get(i).destroyRunObject(false);
		// a network thread can be starting as the others end: look a few times
		long end = System.currentTimeMillis() + 10000;
		// The check needs three clear looks in a row, each after 20 ms of frames, within 10 s.
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end)
		{
			frames(20);
			quiet = mooThreads() > 0 ? 0 : quiet + 1;
		}
		assertEquals(0, mooThreads(), "network threads left running");
	}

	private static int mooThreads()
	{
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().startsWith("Moo"))
				n++;
		return n;
	}

	// settings are "key=value" lines of the example host's properties file
	CRunmoogame object(String... settings)
	{
		Properties p = new Properties();
		for (String s : settings)
			p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		CRunmoogame o = new CRunmoogame();
		o.createRunObject(new CBinaryFile(ExampleHost.propertyBlock(p)), null, 0);
		objects.add(o);
		return o;
	}

	CRunmoogame server()
	{
		// PlayerTest checks for the "Welcome" motd.
		return object("server=1", "port=" + port, "motd=Welcome");
	}

	// a player connected to the server, with the given settings
	CRunmoogame player(String name, String... settings)
	{
		CRunmoogame o = object(settings);
		act(o, CONNECT, "localhost", port, name);
		await(o, ON_CONNECT);
		return o;
	}

	// a server, then Ann and Bob with the given settings, both signed on to one channel
	CRunmoogame[] annAndBob(String... settings)
	{
		server();
		// Ann connects before Bob, so Ann is always the first to connect.
		CRunmoogame players[] = { player("Ann", settings), player("Bob", settings) };
		signOn(players);
		return players;
	}

	// players signed on, one after the other, to one channel
	void signOn(CRunmoogame... players)
	{
		for (CRunmoogame p : players)
		{
			act(p, SIGNON, "lobby");
			await(p, ON_SIGNON);
			// Players not yet signed on have no channel and see no join. Each join event is
			// consumed, so a test starts with clean event lists.
			for (CRunmoogame q : players)
				if (q != p && q.selectedChannel != null)
					await(q, ON_USER_JOINED);
		}
	}

	static void act(CRunmoogame o, int num, Object... params)
	{
		o.action(num, new CActExtension(params));
	}

	static boolean cnd(CRunmoogame o, int num, Object... params)
	{
		return o.condition(num, new CCndExtension(params));
	}

	static int number(CRunmoogame o, int num)
	{
		return o.expression(num).getInt();
	}

	static String text(CRunmoogame o, int num)
	{
		return o.expression(num).toString();
	}

	// one frame on every object
	void frame()
	{
		for (CRunmoogame o : objects)
			o.handleRunObject();
	}

	void frames(long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			frame();
			Thread.sleep(2);
		}
	}

	// runs frames until the object raises the event, which is then taken off its list
	void await(CRunmoogame o, int code)
	{
		long end = System.currentTimeMillis() + 5000;
		// Integer.valueOf makes this remove(Object), which takes off one occurrence of the code.
		// remove(int) would remove by index.
		while (!o.ho.events.remove(Integer.valueOf(code)))
		{
			assertTrue(System.currentTimeMillis() < end, "event " + code + " did not come");
			frame();
			// Gives the network threads a turn between frames.
			Thread.yield();
		}
	}
}
