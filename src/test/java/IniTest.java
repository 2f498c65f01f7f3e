/*
 * Saves and loads INI strings and values through the server, with the files in a temporary folder,
 * and waits for the loaded event before reading each result.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniTest extends MooHarness
{
	@TempDir
	File dir;

	CRunmoogame iniPlayer()
	{
		server();
		// Each test gets its own server and one player whose INI file sits in the temporary
		// folder.
		return player("Ann", "iniFile=" + new File(dir, "scores.ini"), "iniGroup=game", "iniItem=best");
	}

	@Test
	void aStringSavedToTheServersFileLoadsBack()
	{
		CRunmoogame a = iniPlayer();
		File names = new File(dir, "names.ini");
		act(a, SETINIFILE, names.getPath());
		act(a, SETINIGROUP, "players");
		act(a, SETINIITEM, "first");
		act(a, INISAVESTRING, "Ann é 42");
		act(a, INILOADSTRING);
		await(a, ON_STRING_LOADED);
		assertEquals("Ann é 42", text(a, GET_INI_STRING));
		assertTrue(names.exists());
	}

	@Test
	void aValueSavedToTheServersFileLoadsBack()
	{
		CRunmoogame a = iniPlayer();
		act(a, INISAVEVALUE, 1000);
		act(a, INILOADVALUE);
		await(a, ON_VALUE_LOADED);
		assertEquals(1000, number(a, GET_INI_VALUE));
		// a name of 128 chars or more
		act(a, SETINIITEM, String.format("%0150d", 7));
		act(a, INISAVEVALUE, 2000);
		act(a, INILOADVALUE);
		await(a, ON_VALUE_LOADED);
		assertEquals(2000, number(a, GET_INI_VALUE));
	}

	@Test
	void aValueNeverSavedLoadsAsZeroAndTheServerGoesOnAnswering()
	{
		CRunmoogame a = iniPlayer();
		// A first load with nothing saved gives 0, and a save and load afterwards still work.
		act(a, INILOADVALUE);
		await(a, ON_VALUE_LOADED);
		assertEquals(0, number(a, GET_INI_VALUE));
		act(a, INISAVEVALUE, -5);
		act(a, INILOADVALUE);
		await(a, ON_VALUE_LOADED);
		assertEquals(-5, number(a, GET_INI_VALUE));
	}
}
