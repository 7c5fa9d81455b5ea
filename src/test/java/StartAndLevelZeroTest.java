/*
 * Tests drive the game's start-up and its first level through GameHarness, setting and reading
 * PuzzleCanvas's static fields between frames. The harness is started once for the class, so game
 * state is shared across both tests. The first test forces the splash state, releases a key, then
 * steps frames until loading leaves state 0. The second resets records and lastLevel itself, plays
 * level 0 through to state 4 and enters a name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start (splash, loading, main menu) and level 0 played to its end on the shipped resources. */
public class StartAndLevelZeroTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.start();
	}

	@Test
	public void aKeySkipsTheSplashAndLoadingEndsOnTheMainMenuWithEverythingRead()
	{
		PuzzleCanvas.state = 1;
		PuzzleCanvas.splashTime = PuzzleCanvas.elapsedTime;
		GameHarness.frames( 1 );
		assertEquals( 1, PuzzleCanvas.state );
		Game.canvas.keyReleased( -5 );
		GameHarness.frames( 1 );
		// no further splash image: loading starts, its bar growing step by step
		assertEquals( 0, PuzzleCanvas.state );
		// Starting at -1 lets the first progress value read, even 0, pass the never-shrinking
		// check.
		int bar = -1;
		// The 400-frame cap ends the loop if loading never finishes, and the asserts below then
		// fail.
		for( int i = 0; i < 400 && PuzzleCanvas.state == 0; ++i )
		{
			GameHarness.frames( 1 );
			if( PuzzleCanvas.loadProgress != null )
			{
				assertTrue( PuzzleCanvas.loadProgress[ 0 ] >= bar );
				bar = PuzzleCanvas.loadProgress[ 0 ];
			}
		}
		assertEquals( 100, bar );
		assertEquals( 4, PuzzleCanvas.state );
		assertEquals( 0, PuzzleCanvas.screenIndex );
		assertEquals( "Exit", PuzzleCanvas.screens[ 0 ].items[ 5 ] );
		assertEquals( PuzzleCanvas.fontChars.length(), PuzzleCanvas.fontSprite.frames.length );
		assertNotNull( LevelMap.tileTypes );
		assertEquals( 10, PuzzleCanvas.player.animFrames.length );
		// facing left uses the squad's mirrored frames
		assertEquals( 10, PuzzleCanvas.player.animator.frames.frames.length );
	}

	@Test
	public void levelZeroIsPlayedToItsEndAndTheNameIsKept() throws Exception
	{
		GameHarness.freshRecords();
		PuzzleCanvas.lastLevel = -1;
		GameHarness.mainMenu();
		GameHarness.press( -5 ); // Play
		assertEquals( 1, PuzzleCanvas.screenIndex );
		assertEquals( "N/A", PuzzleCanvas.screens[ 1 ].items[ 3 ] );
		GameHarness.press( -5 ); // first level
		assertEquals( 2, PuzzleCanvas.state );
		assertEquals( "TRY NO1", PuzzleCanvas.tryMessage );
		GameHarness.frames( 20 );
		assertEquals( "1/1", PuzzleCanvas.tryMessage );
		// Up to six rounds of 24 held frames plus 4 idle ones; the loop stops as soon as the state
		// leaves 2.
		for( int i = 0; i < 6 && PuzzleCanvas.state == 2; ++i )
		{
			GameHarness.hold( -1, 24 ); // pull up to the exit
			GameHarness.frames( 4 );
		}
		assertEquals( 4, PuzzleCanvas.state );
		assertEquals( 8, PuzzleCanvas.screenIndex );
		GameHarness.press( 52 ); // g
		GameHarness.press( 52 ); // h
		GameHarness.press( -6 );
		assertEquals( 1, PuzzleCanvas.screenIndex );
		assertEquals( "h", PuzzleCanvas.names[ 0 ] );
		assertEquals( -1, PuzzleCanvas.bestTries[ 0 ] );
		assertEquals( "Far away", PuzzleCanvas.screens[ 1 ].items[ 3 ] );
		// Clearing the name first proves loadConfig restores it from stored records, not from the
		// field still set.
		PuzzleCanvas.names[ 0 ] = null;
		PuzzleCanvas.loadConfig();
		assertEquals( "h", PuzzleCanvas.names[ 0 ] );
	}
}
