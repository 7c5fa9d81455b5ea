/*
 * Drives the menus the way a player would: GameHarness hands key codes to keyPressed and
 * keyReleased, paints frames on the game clock, and each test then reads the static fields of
 * PuzzleCanvas and its OptionList screens. The game state is static and shared by all tests, so
 * the BeforeClass step starts the game once and the Before step resets the records and reopens the
 * main menu before every test. In the menus -1 and -2 move up and down, -5 and -6 select and -7
 * goes back, as KeyTableTest checks; in play -6 pauses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus: main menu, sound, text pages, level list, pause, name editor, records, exit. */
public class MenuTest
{
	/**
	 * GameHarness.start returns at once if another test class already started the game, so every
	 * class shares one headless MIDlet.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.start();
	}

	@Before
	public void freshRecords()
	{
		// The records go back to a new install's before each test, because an earlier test may
		// have finished, cleared or saved levels.
		GameHarness.freshRecords();
		// Cursors and scroll offsets are reset too, since the presses below count steps from the
		// top of each list.
		GameHarness.mainMenu();
	}

	@Test
	public void theMainMenuOpensEachScreenAndComesBack()
	{
		// Main-menu entries 0 to 4 open screens 1 to 5; for entry 2, two down presses and select
		// should give screenIndex 3, and back should return to screen 0 with the cursor still on
		// entry 2.
		for( int entry = 0; entry < 5; ++entry )
		{
			GameHarness.mainMenu();
			for( int i = 0; i < entry; ++i )
			{
				GameHarness.press( -2 );
			}
			GameHarness.press( -5 );
			assertEquals( entry + 1, PuzzleCanvas.screenIndex );
			GameHarness.press( -7 );
			assertEquals( 0, PuzzleCanvas.screenIndex );
			assertEquals( entry, PuzzleCanvas.screens[ 0 ].cursor );
		}
	}

	@Test
	public void leavingTheSoundScreenAppliesTheSettings()
	{
		// Music is read first rather than assumed, as the saved config or an earlier test may have
		// set it; two toggles must restore it.
		boolean music = PuzzleCanvas.musicEnabled;
		GameHarness.press( -2 );
		GameHarness.press( -5 );
		GameHarness.press( -5 ); // toggles music
		// The change is checked only after back, as the test expects the setting to be applied
		// when the sound screen is left.
		GameHarness.press( -7 );
		assertEquals( !music, PuzzleCanvas.musicEnabled );
		GameHarness.mainMenu();
		GameHarness.press( -2 );
		GameHarness.press( -5 );
		GameHarness.press( -5 );
		GameHarness.press( -7 );
		assertEquals( music, PuzzleCanvas.musicEnabled );
	}

	@Test
	public void textPagesScrollDownToTheirLastPageAndBackUp()
	{
		// Two downs and select open the third main-menu entry, screen 3, a text page.
		GameHarness.press( -2 );
		GameHarness.press( -2 );
		GameHarness.press( -5 );
		OptionList help = PuzzleCanvas.screens[ 3 ];
		assertEquals( 3, PuzzleCanvas.screenIndex );
		// One frame is painted before visibleRows is read, and the page must hold more rows than
		// fit.
		GameHarness.frames( 1 );
		assertTrue( help.visibleRows < help.itemCount );
		// Pressing down itemCount times is more than enough, so the offset must stop at itemCount
		// minus visibleRows and not run past it; one up then moves it back one row.
		for( int i = 0; i < help.itemCount; ++i )
		{
			GameHarness.press( -2 );
		}
		assertEquals( help.itemCount - help.visibleRows, help.scrollOffset );
		GameHarness.press( -1 );
		assertEquals( help.itemCount - help.visibleRows - 1, help.scrollOffset );
		GameHarness.press( -7 );
	}

	@Test
	public void theLevelListShowsTheStatusOfTheSelectedLevel()
	{
		GameHarness.press( -5 );
		// Each code written into bestTries chooses the status line for that level: -1 shows the
		// best time, name and tries, 2 a count of tries, 0 the start line and -3 the loading
		// error. Time 75 shows as 01:15, and previousTries 3 is the number in brackets.
		int[] codes = { -1, 2, 0, -3 };
		String[] lines = { "Best: 01:15, ha (3)", "Tries: 2", "Start level", "Loading error" };
		System.arraycopy( codes, 0, PuzzleCanvas.bestTries, 0, 4 );
		PuzzleCanvas.times[ 0 ] = 75;
		PuzzleCanvas.names[ 0 ] = "ha";
		PuzzleCanvas.previousTries[ 0 ] = 3;
		for( int level = 0; level < 4; ++level )
		{
			PuzzleCanvas.screens[ 1 ].cursor = level;
			GameHarness.frames( 1 );
			// texts holds only the strings of the last painted frame, as frames clears it before
			// each paint, so a line from an earlier level cannot pass.
			assertTrue( GameHarness.graphics.texts.toString(), GameHarness.graphics.texts.contains( lines[ level ] ) );
		}
		// After the reset level 3 is locked again, so its status reads Not available and select
		// leaves the game in state 4.
		GameHarness.freshRecords();
		PuzzleCanvas.screens[ 1 ].cursor = 3;
		GameHarness.frames( 1 );
		assertTrue( GameHarness.graphics.texts.contains( "Not available" ) );
		GameHarness.press( -5 ); // a locked level does not start
		assertEquals( 4, PuzzleCanvas.state );
	}

	@Test
	public void onlyTheFirstThreeUnfinishedLevelsOpen()
	{
		// With nothing finished levels 0 to 2 are open (0) and level 3 is locked (-2), its list
		// entry shown as N/A.
		assertArrayEquals( new int[] { 0, 0, 0, -2 }, PuzzleCanvas.bestTries );
		assertEquals( "N/A", PuzzleCanvas.screens[ 1 ].items[ 3 ] );
		// Finishing level 0 lets refreshLevelList open level 3, so three unfinished levels are
		// open again and level 3's entry changes to Far away.
		PuzzleCanvas.bestTries[ 0 ] = -1;
		PuzzleCanvas.refreshLevelList();
		assertArrayEquals( new int[] { -1, 0, 0, 0 }, PuzzleCanvas.bestTries );
		assertEquals( "Far away", PuzzleCanvas.screens[ 1 ].items[ 3 ] );
		PuzzleCanvas.bestTries[ 0 ] = 0;
		PuzzleCanvas.bestTries[ 1 ] = -3; // a level that failed to load does not count either
		PuzzleCanvas.refreshLevelList();
		// Level 1 keeps its -3, and levels 0, 2 and 3 are open.
		assertArrayEquals( new int[] { 0, -3, 0, 0 }, PuzzleCanvas.bestTries );
	}

	@Test
	public void theRecordsReadBackAsTheyWereSaved()
	{
		// Level 1 gets a full record so every field is written; names[2] is null to check how a
		// missing name reads back.
		PuzzleCanvas.bestTries[ 1 ] = -1;
		PuzzleCanvas.previousTries[ 1 ] = 4;
		PuzzleCanvas.times[ 1 ] = 61;
		PuzzleCanvas.names[ 1 ] = "Bo";
		PuzzleCanvas.names[ 2 ] = null;
		PuzzleCanvas.lastName = "Bo";
		PuzzleCanvas.effectsEnabled = false;
		// freshRecords between saveConfig and loadConfig clears the fields in memory, so the
		// asserts prove the values came back from storage.
		PuzzleCanvas.saveConfig();
		GameHarness.freshRecords();
		PuzzleCanvas.effectsEnabled = true;
		PuzzleCanvas.loadConfig();
		assertFalse( PuzzleCanvas.effectsEnabled );
		assertEquals( -1, PuzzleCanvas.bestTries[ 1 ] );
		assertEquals( 4, PuzzleCanvas.previousTries[ 1 ] );
		assertEquals( 61, PuzzleCanvas.times[ 1 ] );
		assertEquals( "Bo", PuzzleCanvas.names[ 1 ] );
		// A null name is expected to read back as ???.
		assertEquals( "???", PuzzleCanvas.names[ 2 ] );
		assertEquals( "Bo", PuzzleCanvas.lastName );
		PuzzleCanvas.effectsEnabled = true;
		// A new install's records are saved again so that later tests load them.
		GameHarness.freshRecords();
		PuzzleCanvas.saveConfig();
	}

	@Test
	public void thePauseMenuContinuesOrGoesBackToTheLevelList()
	{
		// Select, down, select starts the second level; play is state 2.
		GameHarness.press( -5 );
		GameHarness.press( -2 );
		GameHarness.press( -5 ); // second level
		assertEquals( 2, PuzzleCanvas.state );
		// In play -6 opens the pause menu, screen 6, and sets paused.
		GameHarness.press( -6 );
		assertEquals( 6, PuzzleCanvas.screenIndex );
		assertTrue( PuzzleCanvas.paused );
		long clock = PuzzleCanvas.elapsedTime;
		GameHarness.press( -5 ); // continue
		assertEquals( 2, PuzzleCanvas.state );
		assertFalse( PuzzleCanvas.paused );
		GameHarness.press( -6 );
		GameHarness.press( -2 );
		// keyPressed and keyReleased are called directly, not through press, so the state between
		// them can be checked: state 5 after the press, then the level list with the cursor on the
		// level just left after the release.
		Game.canvas.keyPressed( -5 ); // menu
		assertEquals( 5, PuzzleCanvas.state );
		Game.canvas.keyReleased( -5 ); // any key: the level list
		assertEquals( 4, PuzzleCanvas.state );
		assertEquals( 1, PuzzleCanvas.screenIndex );
		assertEquals( 1, PuzzleCanvas.screens[ 1 ].cursor );
		assertTrue( clock < PuzzleCanvas.elapsedTime );
	}

	@Test
	public void theNameEditorTypesByMultiTapTogglesCaseAndDeletes()
	{
		// Screen 8, the name editor, is opened directly with an empty name instead of by finishing
		// a level.
		PuzzleCanvas.screenIndex = 8;
		OptionList editor = PuzzleCanvas.screens[ 8 ];
		editor.items[ 0 ] = "";
		// The two presses of 4 are only two painted frames, 100 ms, apart, so they cycle one
		// letter rather than type two.
		GameHarness.press( 52 );
		GameHarness.press( 52 );
		assertEquals( "h", editor.items[ 0 ] );
		GameHarness.frames( 21 ); // a pause of over a second starts a new letter
		GameHarness.press( 52 );
		assertEquals( "hg", editor.items[ 0 ] );
		GameHarness.press( 35 ); // # soon after a letter changes its case too
		assertEquals( "hG", editor.items[ 0 ] );
		GameHarness.frames( 21 );
		GameHarness.press( 53 ); // 5 types rather than confirms
		assertEquals( "hGJ", editor.items[ 0 ] );
		// From hGJ, -8 and then -7 each remove a letter, leaving h.
		GameHarness.press( -8 );
		GameHarness.press( -7 );
		assertEquals( "h", editor.items[ 0 ] );
		// # does not close the editor.
		GameHarness.press( 35 );
		assertEquals( 8, PuzzleCanvas.screenIndex );
	}

	@Test
	public void aFinishedLevelAsksForANameOnlyForABetterTimeAndAnEmptyNameKeepsTheRecords()
	{
		// State 6 with levelStartTime 9000 ms before the clock makes the next frame finish level 0
		// in 9 s; with no record, the editor opens with an empty name.
		PuzzleCanvas.selectedLevel = 0;
		PuzzleCanvas.state = 6;
		PuzzleCanvas.levelStartTime = PuzzleCanvas.elapsedTime - 9000L;
		GameHarness.frames( 1 );
		assertEquals( 8, PuzzleCanvas.screenIndex );
		assertEquals( "", PuzzleCanvas.screens[ 8 ].items[ 0 ] );
		// Confirming the empty name returns to the level list and leaves level 0 unfinished and
		// nameless.
		GameHarness.press( -6 );
		assertEquals( 1, PuzzleCanvas.screenIndex );
		assertEquals( 0, PuzzleCanvas.bestTries[ 0 ] );
		assertEquals( "", PuzzleCanvas.names[ 0 ] );

		// With a record of 5 s, a 9 s finish asks for no name; against 100 s it does, and the
		// editor holds Al, the name on the record.
		PuzzleCanvas.bestTries[ 0 ] = -1;
		PuzzleCanvas.names[ 0 ] = "Al";
		PuzzleCanvas.times[ 0 ] = 5;
		PuzzleCanvas.state = 6;
		GameHarness.frames( 1 );
		assertEquals( 1, PuzzleCanvas.screenIndex ); // 9 s is no better than 5 s
		PuzzleCanvas.times[ 0 ] = 100;
		PuzzleCanvas.state = 6;
		GameHarness.frames( 1 );
		assertEquals( 8, PuzzleCanvas.screenIndex );
		assertEquals( "Al", PuzzleCanvas.screens[ 8 ].items[ 0 ] );
		// Confirming a name stores the new time, under 100.
		GameHarness.press( -5 );
		assertTrue( PuzzleCanvas.times[ 0 ] < 100 );
	}

	@Test
	public void clearingTheRecordsAsksThenLocksAllButTheFirstThree()
	{
		PuzzleCanvas.bestTries[ 0 ] = -1;
		PuzzleCanvas.names[ 0 ] = "Al";
		PuzzleCanvas.refreshLevelList();
		// In the level list, up from the first entry wraps to the last, which opens screen 7; down
		// then select answers no, and the second round's up then select answers yes.
		GameHarness.press( -5 );
		GameHarness.press( -1 ); // wraps to the last entry
		GameHarness.press( -5 );
		assertEquals( 7, PuzzleCanvas.screenIndex );
		assertEquals( "Clear records", PuzzleCanvas.screens[ 7 ].title );
		GameHarness.press( -2 );
		GameHarness.press( -5 ); // no
		assertEquals( 1, PuzzleCanvas.screenIndex );
		assertEquals( -1, PuzzleCanvas.bestTries[ 0 ] );
		GameHarness.press( -5 );
		GameHarness.press( -1 );
		GameHarness.press( -5 ); // yes
		// After yes the records are a new install's and are already stored: loadConfig overwrites
		// the Al set in memory with an empty name.
		assertArrayEquals( new int[] { 0, 0, 0, -2 }, PuzzleCanvas.bestTries );
		PuzzleCanvas.names[ 0 ] = "Al";
		PuzzleCanvas.loadConfig();
		assertEquals( "", PuzzleCanvas.names[ 0 ] );
	}

	@Test
	public void exitSavesTheSettingsAndClosesTheMidlet()
	{
		// Game.instance is kept because exit clears it, and the later tests need it back.
		Game game = Game.instance;
		// Effects are turned off first so that loadConfig afterwards shows that exit saved the
		// settings; the default is saved again at the end.
		PuzzleCanvas.effectsEnabled = false;
		GameHarness.press( -1 ); // wraps to Exit
		GameHarness.press( -5 );
		assertNull( Game.instance );
		Game.instance = game;
		PuzzleCanvas.effectsEnabled = true;
		PuzzleCanvas.loadConfig();
		assertFalse( PuzzleCanvas.effectsEnabled );
		PuzzleCanvas.effectsEnabled = true;
		PuzzleCanvas.saveConfig();
	}
}
