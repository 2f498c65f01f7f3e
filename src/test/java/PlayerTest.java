/*
 * Connects players to a server object or to a separate host process. It checks connecting, channel
 * membership and the channel master, sign-off and name changes. It also checks error 5 and the
 * disconnect events raised when a player or the host goes away.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerTest extends MooHarness
{
	@TempDir
	File dir;

	@Test
	void playersConnectToAServerHostedFromThePropertyBlock()
	{
		server();
		CRunmoogame a = player("Ann");
		CRunmoogame b = player("Bob");
		assertTrue(cnd(a, IS_CONNECTED));
		assertTrue(cnd(b, IS_CONNECTED));
		// Ids are positive and differ between players.
		assertTrue(number(a, GET_ID) > 0);
		assertNotEquals(number(a, GET_ID), number(b, GET_ID));
		assertEquals("Welcome", text(b, GET_MOTD));
		act(b, DISCONNECT);
		// Checked with no frame in between, so DISCONNECT raises its event at once.
		assertTrue(b.ho.events.contains(ON_DISCONNECT));
		assertFalse(cnd(b, IS_CONNECTED));
	}

	@Test
	void playersSignOnToOneChannelAndTheFirstIsItsMaster()
	{
		server();
		CRunmoogame a = player("Ann");
		CRunmoogame b = player("Bob");
		act(a, SIGNON, "lobby");
		await(a, ON_SIGNON);
		act(b, SIGNON, "lobby");
		await(b, ON_SIGNON);
		// Bob learns through ON_USER_IS_HERE that Ann is already in the channel, and Ann learns of
		// Bob through ON_USER_JOINED.
		await(b, ON_USER_IS_HERE);
		assertEquals("Ann", text(b, GET_USER_NAME));
		await(a, ON_USER_JOINED);
		assertEquals(number(b, GET_ID), number(a, GET_USER_ID));
		assertEquals(2, number(a, GET_USER_COUNT));
		assertEquals(2, number(b, GET_USER_COUNT));
		// The first player to sign on is the master, and both players see this.
		assertTrue(cnd(a, IS_CHANNEL_MASTER));
		assertFalse(cnd(b, IS_CHANNEL_MASTER));
		assertEquals(number(a, GET_ID), number(b, GET_CHANNEL_MASTER_ID));
	}

	@Test
	void signingOffLeavesTheChannelForTheOthers()
	{
		CRunmoogame players[] = annAndBob();
		CRunmoogame a = players[0], b = players[1];
		act(b, SIGNOFF);
		await(b, ON_SIGNOFF);
		await(a, ON_USER_LEFT);
		assertEquals("Bob", text(a, GET_USER_NAME));
		assertEquals(1, number(a, GET_USER_COUNT));
		assertFalse(cnd(b, IS_SIGNED_ON));
	}

	@Test
	void aPlayerOnTwoChannelsLosesBothWhenItsServersHostIsKilled() throws Exception
	{
		File settings = new File(dir, "server.properties");
		FileWriter w = new FileWriter(settings);
		w.write("server=1\nport=" + port + "\n");
		w.close();
		// The server runs in another JVM started from ExampleHost with this test's class path, and
		// its output goes to host.log.
		Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "ExampleHost", settings.getPath()).redirectErrorStream(true)
			.redirectOutput(new File(dir, "host.log")).start();
		try
		{
			CRunmoogame a = object();
			long end = System.currentTimeMillis() + 10000;
			// Connects again every 200 ms until the host is listening, for up to 10 s.
			while (!a.ho.events.contains(ON_CONNECT))
			{
				assertTrue(System.currentTimeMillis() < end, "no server");
				act(a, CONNECT, "localhost", port, "Ann");
				frames(200);
			}
			act(a, SIGNON, "lobby");
			await(a, ON_SIGNON);
			act(a, SIGNON, "hall");
			await(a, ON_SIGNON);
			// The host is killed without a shutdown; the wait below allows 30 s for the player to
			// notice.
			host.destroyForcibly().waitFor();
			// the player finds out when its keepalive fails
			end = System.currentTimeMillis() + 30000;
			// One ON_SIGNOFF is expected per channel, so two.
			while (Collections.frequency(a.ho.events, ON_SIGNOFF) < 2)
			{
				assertTrue(System.currentTimeMillis() < end, "events " + a.ho.events);
				frames(100);
			}
			assertTrue(a.ho.events.contains(ON_DISCONNECT));
			assertFalse(cnd(a, IS_CONNECTED));
		}
		finally
		{
			// Runs even when an assertion fails, so no host outlives the test.
			host.destroyForcibly();
		}
	}

	@Test
	void aPlayerActionWithNoPlayerReportsError5()
	{
		CRunmoogame a = object();
		// No CONNECT came first, so there is no player and the error event is raised at once.
		act(a, SIGNON, "lobby");
		assertTrue(a.ho.events.contains(ON_ERROR));
		assertEquals(5, number(a, GET_ERROR_NUMBER));
	}

	@Test
	void aRefusedConnectionLeavesNoPlayer()
	{
		CRunmoogame a = object();
		// Nothing listens on the freed port, so the connection is refused.
		act(a, CONNECT, "localhost", port, "Ann");
		assertFalse(cnd(a, IS_CONNECTED));
		act(a, SENDSTRING, "hello", 0);
		assertEquals(5, number(a, GET_ERROR_NUMBER));
	}

	@Test
	void endingAnObjectDisconnectsEachOfItsPlayers()
	{
		server();
		CRunmoogame a = player("Ann");
		act(a, CONNECT, "localhost", port, "Ann2");
		await(a, ON_CONNECT);
		a.destroyRunObject(false);
		assertFalse(cnd(a, IS_CONNECTED));
		// Each of the two players that the object connected raises ON_DISCONNECT on destroy.
		assertEquals(2, Collections.frequency(a.ho.events, ON_DISCONNECT));
	}

	@Test
	void aNameChangeReachesTheOthersAndLaterMessagesStillArrive()
	{
		CRunmoogame players[] = annAndBob();
		CRunmoogame a = players[0], b = players[1];
		act(a, SETNAME, "Anna");
		await(b, ON_NAME_CHANGED);
		assertEquals("Anna", text(b, GET_USER_NAME));
		// Bob sees both the new and the old name, and later messages carry the new one.
		assertEquals("Ann", text(b, GET_USER_OLD_NAME));
		act(a, SETRECIPIENT, number(b, GET_ID));
		act(a, SENDSTRING, "after", 0);
		await(b, ON_STRING);
		assertEquals("after", text(b, GET_STRING));
		assertEquals("Anna", text(b, GET_SENDER_NAME));
	}
}
