/*
 * Sends strings, values and object fields between two signed-on players, then checks what arrives,
 * the subchannel conditions and the traffic counters.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Objects.CObject;

import org.junit.jupiter.api.Test;

class MessageTest extends MooHarness
{
	@Test
	void valuesSentToAUserArriveWhole()
	{
		CRunmoogame players[] = annAndBob();
		CRunmoogame a = players[0], b = players[1];
		act(a, SETRECIPIENT, number(b, GET_ID));
		act(a, SENDVALUE, 1000, 2);
		await(b, ON_VALUE);
		// The condition's parameter is the subchannel: it holds for 2, the one sent on, and not
		// for 3.
		assertTrue(cnd(b, ON_VALUE, 2));
		assertFalse(cnd(b, ON_VALUE, 3));
		assertEquals(1000, number(b, GET_VALUE));
		assertEquals(number(a, GET_ID), number(b, GET_SENDER_ID));
		// A negative value must arrive unchanged too.
		act(a, SENDVALUE, -5, 2);
		await(b, ON_VALUE);
		assertEquals(-5, number(b, GET_VALUE));
	}

	@Test
	void aStringSentToTheChannelReachesTheOthersOnly() throws Exception
	{
		CRunmoogame players[] = annAndBob();
		CRunmoogame a = players[0], b = players[1];
		// -1 addresses the whole channel.
		act(a, SETRECIPIENT, -1);
		act(a, SENDSTRING, "héllo", 4);
		await(b, ON_STRING);
		assertTrue(cnd(b, ON_STRING, 4));
		assertFalse(cnd(b, ON_STRING, 5));
		assertEquals("héllo", text(b, GET_STRING));
		assertEquals("Ann", text(b, GET_SENDER_NAME));
		frames(200);
		// After 200 ms of frames, the sender has no string event of its own.
		assertFalse(a.ho.events.contains(ON_STRING));
	}

	@Test
	void anObjectMessageSetsTheObjectsFieldsThatAreOn()
	{
		// objB is left out, so B is neither sent nor read and the copy's B keeps 0.
		String fields[] = { "objX=1", "objY=1", "objDir=1", "objSpeed=1", "objA=1", "objC=1", "objFlags=1" };
		CRunmoogame players[] = annAndBob(fields);
		CRunmoogame a = players[0], b = players[1];
		CObject sent = new CObject();
		sent.hoX = 1000;
		sent.hoY = -20;
		sent.roc.rcDir = 16;
		sent.roc.rcSpeed = 50;
		sent.rov.rvValues = new int[] { 7, 8, 300 };
		sent.rov.rvValueFlags = 5;
		CObject copy = new CObject();
		act(b, SETOBJECT, copy);
		// A SETOBJECT before any object message has arrived leaves the copy unchanged.
		assertFalse(copy.roc.rcChanged);
		act(a, SETRECIPIENT, number(b, GET_ID));
		act(a, SENDOBJECT, sent, 6);
		await(b, ON_OBJECT);
		assertTrue(cnd(b, ON_OBJECT, 6));
		assertFalse(cnd(b, ON_OBJECT, 0));
		act(b, SETOBJECT, copy);
		assertEquals(1000, copy.hoX);
		assertEquals(-20, copy.hoY);
		assertEquals(16, copy.roc.rcDir);
		assertEquals(50, copy.roc.rcSpeed);
		assertEquals(7, copy.rov.rvValues[0]);
		assertEquals(0, copy.rov.rvValues[1]);
		assertEquals(300, copy.rov.rvValues[2]);
		assertEquals(5, copy.rov.rvValueFlags);
		assertTrue(copy.roc.rcChanged);
	}

	@Test
	void trafficIsCounted()
	{
		CRunmoogame players[] = annAndBob();
		CRunmoogame a = players[0], b = players[1];
		int sent = number(a, STATS_OUT_PACKETS);
		act(a, SETRECIPIENT, number(b, GET_ID));
		act(a, SENDVALUE, 1, 0);
		await(b, ON_VALUE);
		// header 3: subchannel, channel, user, length, then the 5-byte value message
		assertEquals(20, number(a, STATS_LAST_OUT_PACKET_SIZE));
		assertEquals(sent + 1, number(a, STATS_OUT_PACKETS));
		assertTrue(number(b, STATS_IN_BYTES) > 0);
	}
}
