/*
 * Checks dead reckoning between players through a local server: a local object on one player
 * drives a remote copy on another, and frames run until the copy's position matches. Pausing,
 * direction tracking and a third user leaving are also covered.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Objects.CObject;

import org.junit.jupiter.api.Test;

class DeadReckoningTest extends MooHarness
{
	static final String[] DR = { "drMethod=21", "frameDelay=100000", "threshold=10", "projection=8", "smooth=4" };
	// the same, routed through the server to the whole channel
	static final String[] DR_SERVER = { "drMethod=21", "frameDelay=100000", "threshold=10", "projection=8", "smooth=4",
		"routing=1" };

	static CObject at(int x, int y)
	{
		CObject o = new CObject();
		o.hoX = x;
		o.hoY = y;
		return o;
	}

	/**
	 * Polls in 5 ms frames, checks X and Y after each, and fails after 5 s.
	 */
	void follows(CObject copy, CObject local) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (copy.hoX != local.hoX || copy.hoY != local.hoY)
		{
			assertTrue(System.currentTimeMillis() < end, "the copy is at " + copy.hoX + "," + copy.hoY);
			frames(5);
		}
	}

	@Test
	void aRemoteCopyFollowsTheLocalObjectUnlessPaused() throws Exception
	{
		CRunmoogame players[] = annAndBob(DR);
		CRunmoogame a = players[0], b = players[1];
		CObject local = at(300, 200);
		CObject copy = at(0, 0);
		act(a, DRADDLOCAL, local, number(b, GET_ID), 1);
		act(b, DRADDREMOTE, copy, number(a, GET_ID), 1);
		follows(copy, local);
		local.hoX = 1000;
		local.hoY = 600;
		follows(copy, local);
		act(a, DRSELECTOBJECT, local);
		// The test expects 2 here after the two moves, read once DRSELECTOBJECT has picked the
		// local object.
		assertEquals(2, number(a, GET_NUMBER_OF_UPDATES));

		// Pausing the copy on Bob's side stops it: after 300 ms it is still at 1000 while the
		// local object is at 100.
		act(b, DRPAUSE, copy);
		local.hoX = 100;
		frames(300);
		assertEquals(1000, copy.hoX);
		act(b, DRRESUME, copy);
		local.hoX = 200;
		follows(copy, local);
	}

	@Test
	void aCopyMovingRightFacesRight() throws Exception
	{
		CRunmoogame players[] = annAndBob("drMethod=21", "frameDelay=100000", "threshold=10", "projection=8", "smooth=4",
			"dirTracking=1");
		CRunmoogame a = players[0], b = players[1];
		CObject local = at(100, 100);
		CObject copy = at(0, 0);
		act(a, DRADDLOCAL, local, number(b, GET_ID), 1);
		act(b, DRADDREMOTE, copy, number(a, GET_ID), 1);
		follows(copy, local);
		// straight to the right, then right and slightly down
		for (int dy = 0; dy <= 2; dy += 2)
		{
			local.hoX += 300;
			local.hoY += dy;
			long end = System.currentTimeMillis() + 5000;
			while (copy.hoX != local.hoX)
			{
				assertTrue(System.currentTimeMillis() < end, "the copy is at " + copy.hoX);
				frame();
				// The direction is checked on every frame of the move, not only at the end, and
				// the second pass has dy 2.
				assertEquals(0, copy.roc.rcDir, "the copy is at " + copy.hoX);
				Thread.sleep(2);
			}
		}
	}

	@Test
	void oneUserLeavingKeepsTheOthersRemoteObject() throws Exception
	{
		server();
		CRunmoogame a = player("Ann", DR_SERVER);
		CRunmoogame b = player("Bob", DR);
		CRunmoogame c = player("Cat", DR);
		signOn(a, b, c);
		CObject fromAnn = at(0, 0);
		CObject fromCat = at(0, 0);
		act(b, DRADDREMOTE, fromAnn, number(a, GET_ID), 1);
		act(b, DRADDREMOTE, fromCat, number(c, GET_ID), 1);
		CObject ann = at(50, 60);
		// Ann routes through the server and passes 0 as the user id; Bob's remote object must
		// still follow after Cat signs off.
		act(a, DRADDLOCAL, ann, 0, 1);
		follows(fromAnn, ann);
		act(c, SIGNOFF);
		await(b, ON_USER_LEFT);
		ann.hoX = 400;
		follows(fromAnn, ann);
	}
}
