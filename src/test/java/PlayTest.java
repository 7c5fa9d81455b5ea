/*
 * Plays the shipped levels through the harness: play starts a level as the level list does, put
 * places the squad at a level pixel with a chosen velocity, and key presses and painted frames
 * then run the real game loop step by step. Assertions read the squad, the map's tileIds,
 * LevelObject's table and PuzzleCanvas's message and state. The cells and pixels used below are
 * positions in the shipped levels 0 to 3, so they hold only while those levels keep their layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play on the shipped levels: ropes, movement, tile events, level objects and views. */
public class PlayTest
{
	/**
	 * 1.0 in fixed point; put scales pixels by it.
	 */
	static final int ONE = 0x10000;

	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.start();
	}

	/** Starts the level as the level list does. */
	static SquadController play( int level )
	{
		GameHarness.freshRecords();
		PuzzleCanvas.lastLevel = -1;
		PuzzleCanvas.selectedLevel = level;
		// lastLevel is cleared and state 3 is set; one painted frame later the level must be in
		// play, state 2.
		PuzzleCanvas.state = 3;
		GameHarness.frames( 1 );
		assertEquals( 2, PuzzleCanvas.state );
		return PuzzleCanvas.player;
	}

	/** Puts the squad at a level pixel, moving at (vx, vy) pixels a tick. */
	static void put( SquadController squad, int x, int y, int vx, int vy )
	{
		squad.posX = x * ONE;
		squad.posY = y * ONE;
		// Velocity is a packed (x, y) pair in fixed point.
		squad.velocity = FixedMath.pack( vx * ONE, vy * ONE );
	}

	static int activeRopes( SquadController squad )
	{
		int n = 0;
		for( int i = 0; i < squad.units.length; ++i )
		{
			// Ropes are counted by their active flag, whichever slot holds them.
			n += squad.units[ i ].active ? 1 : 0;
		}
		return n;
	}

	@Test
	public void theSquadFallsAndARopeHeldDownShortensUntilReleased()
	{
		SquadController squad = play( 0 );
		assertEquals( "TRY NO1", PuzzleCanvas.tryMessage );
		int y = squad.posY;
		// Five frames without a rope let the squad fall.
		GameHarness.frames( 5 );
		assertTrue( squad.posY > y );
		put( squad, 88, 120, 0, 0 );
		Game.canvas.keyPressed( -1 );
		Trajectory rope = squad.units[ squad.targetIndex ];
		assertEquals( 88 * ONE, rope.targetX );
		// At (88, 120) the up aim ends at y 31, the lower edge of the cell above.
		assertEquals( 31 * ONE, rope.targetY ); // the closed exit above
		int length = rope.threshold;
		// While up is held the rope length shrinks each frame and lifts the squad; the release
		// clears targetIndex to -1 but keeps the rope.
		GameHarness.frames( 10 );
		assertTrue( rope.threshold < length );
		assertTrue( squad.posY < 120 * ONE );
		Game.canvas.keyReleased( -1 );
		assertEquals( -1, squad.targetIndex );
		assertTrue( rope.active );
	}

	@Test
	public void fireDropsEveryRopeZeroTheNewestAndNoRopePassesTheLimit()
	{
		SquadController squad = play( 1 );
		put( squad, 100, 60, 0, 0 );
		// Six aims are tried against the limit of five: the diagonals 1, 3, 7 and 9, up and left.
		int[] keys = { 49, 51, -1, 55, 57, -3 };
		for( int key : keys )
		{
			GameHarness.press( key );
		}
		assertEquals( 5, activeRopes( squad ) );
		// 0 drops only the rope findNewestActiveUnit picks and 5 drops the rest; fire then drops a
		// rope placed just before.
		int newest = squad.findNewestActiveUnit();
		GameHarness.press( 48 );
		assertEquals( 4, activeRopes( squad ) );
		assertFalse( squad.units[ newest ].active );
		GameHarness.press( 53 );
		assertEquals( 0, activeRopes( squad ) );
		GameHarness.press( 49 );
		GameHarness.press( -5 );
		assertEquals( 0, activeRopes( squad ) );
	}

	@Test
	public void theUnitLimitTilesSetTheLimitAndDropTheRopesAboveIt()
	{
		SquadController squad = play( 1 );
		put( squad, 100, 60, 0, 0 );
		GameHarness.press( 49 );
		GameHarness.press( 51 );
		// The limit tiles in row 6, columns 6, 11 and 16, set activeLimit to 1, 3 and 5 and show
		// it in the message.
		int[][] cellAndLimit = { { 6, 1 }, { 11, 3 }, { 16, 5 } };
		for( int[] c : cellAndLimit )
		{
			put( squad, c[ 0 ] * 16 + 8, 6 * 16 + 8, 0, 0 );
			GameHarness.frames( 1 );
			assertEquals( c[ 1 ], squad.activeLimit );
			assertEquals( c[ 1 ] + "ab", PuzzleCanvas.tryMessage );
		}
		// The limit of 1 cut the two ropes to one, and the higher limits did not bring the other
		// back.
		assertEquals( 1, activeRopes( squad ) );
		put( squad, 6 * 16 + 8, 6 * 16 + 8, 0, 0 );
		GameHarness.frames( 1 );
		// Back at limit 1, a new aim still leaves one rope.
		GameHarness.press( 51 );
		assertEquals( 1, activeRopes( squad ) );
	}

	@Test
	public void theSquadBouncesOffWallsAndSlopes()
	{
		SquadController squad = play( 1 );
		// Moving left at 4 pixels a tick beside the left wall, the x velocity must be positive
		// within four frames.
		put( squad, 30, 60, -4, 0 );
		GameHarness.frames( 4 );
		assertTrue( FixedMath.upperWord( squad.velocity ) > 0 );
		put( squad, 15 * 16 + 8, 160, 0, 3 ); // falls onto the slope rising to the right
		GameHarness.frames( 4 );
		assertTrue( FixedMath.upperWord( squad.velocity ) < 0 );
	}

	@Test
	public void tileAnimationsRunWhilePlaying()
	{
		play( 1 );
		short frame = LevelMap.tileTypes[ 14 ].frameId;
		// Seven frames move the clock 350 ms, enough for tile type 14 to change frame.
		GameHarness.frames( 7 );
		assertTrue( frame != LevelMap.tileTypes[ 14 ].frameId );
	}

	@Test
	public void targetsAreCountedTheLastOpensTheExitAndTheExitEndsTheLevel()
	{
		SquadController squad = play( 1 );
		LevelMap map = PuzzleCanvas.boardView;
		// Cells (4, 3) and (15, 3) are level 1's two targets: each taken one becomes -1, the byte
		// of the empty tile 255, and the goal cell keeps tile 9 until the second, then gets
		// doneTileIndex.
		put( squad, 4 * 16 + 8, 3 * 16 + 8, 0, 0 );
		GameHarness.frames( 1 );
		assertEquals( "1/2", PuzzleCanvas.tryMessage );
		assertEquals( -1, map.tileIds[ 3 * map.cols + 4 ] );
		assertEquals( 9, map.tileIds[ map.goalCellIndex ] );
		put( squad, 15 * 16 + 8, 3 * 16 + 8, 0, 0 );
		GameHarness.frames( 1 );
		assertEquals( "2/2", PuzzleCanvas.tryMessage );
		assertEquals( LevelMap.doneTileIndex, map.tileIds[ map.goalCellIndex ] );
		// Reaching the opened exit at cell (6, 13) ends the level in the name editor, screen 8, as
		// no record exists.
		put( squad, 6 * 16 + 8, 13 * 16 + 8, 0, 0 );
		GameHarness.frames( 2 );
		assertEquals( 4, PuzzleCanvas.state );
		assertEquals( 8, PuzzleCanvas.screenIndex );
	}

	@Test
	public void switchBlocksAndMessageFloorsSwitchTheirObjects()
	{
		SquadController squad = play( 1 );
		// objects[1] is the border this switch turns off; the up aim alone throws it.
		LevelObject border = LevelObject.objects[ 1 ];
		assertTrue( border.active );
		put( squad, 10 * 16 + 8, 3 * 16 + 8, 0, 0 );
		GameHarness.press( -1 ); // the aim snaps to the switch block above
		assertFalse( border.active );
		assertEquals( "mn", PuzzleCanvas.tryMessage );
		LevelObject blinking = LevelObject.objects[ 2 ];
		// Because objects[2] blinks, its state is read first; the floor at cell (5, 8) flips it
		// and shows the matching message.
		boolean on = blinking.active;
		put( squad, 5 * 16 + 8, 8 * 16 + 8, 0, 0 );
		GameHarness.frames( 1 );
		assertEquals( !on, blinking.active );
		assertEquals( on ? "mn" : "kl", PuzzleCanvas.tryMessage );
	}

	@Test
	public void aDeadlyTileSplitsTheSquadIntoTenAndTheLevelRestartsAfterFourSecondsOrAKey()
	{
		SquadController squad = play( 1 );
		// Falling at 2 pixels a tick onto the deadly tile, the squad splits into 10 children and
		// enters state 10.
		put( squad, 10 * 16 + 8, 168, 0, 2 );
		GameHarness.frames( 3 );
		assertEquals( 10, squad.children.length );
		assertEquals( 10, squad.state );
		// 82 more frames are 4.1 s of clock, past the four-second wait: the level restarts as try
		// 2 with no children.
		GameHarness.frames( 82 );
		assertEquals( 2, PuzzleCanvas.state );
		assertEquals( "TRY NO2", PuzzleCanvas.tryMessage );
		assertNull( squad.children );
		put( squad, 10 * 16 + 8, 168, 0, 2 );
		GameHarness.frames( 3 );
		assertNotNull( squad.children );
		// After a second split a key press restarts at once, giving try 3.
		GameHarness.press( -1 );
		GameHarness.frames( 2 );
		assertEquals( "TRY NO3", PuzzleCanvas.tryMessage );
	}

	@Test
	public void closedNozzlesAndVisibleBordersSplitTheSquad()
	{
		SquadController squad = play( 2 );
		// Level 2 at (120, 860) reaches a closed nozzle and level 1 at (160, 144) a visible
		// border; one frame is enough to split.
		put( squad, 120, 860, 0, 0 );
		GameHarness.frames( 1 );
		assertNotNull( squad.children );
		squad = play( 1 );
		put( squad, 160, 144, 0, 0 );
		GameHarness.frames( 1 );
		assertNotNull( squad.children );
	}

	@Test
	public void theOpenNozzleLiftsAndDrainsTheChargeUntilTheSquadSplits()
	{
		SquadController squad = play( 2 );
		put( squad, 584, 860, 0, 0 );
		GameHarness.frames( 1 );
		// On the open nozzle gravity points up at ONE / 2 and charge reads 995 after one frame;
		// with charge set to 3 the next frame splits the squad.
		assertEquals( FixedMath.pack( 0, -ONE / 2 ), squad.gravity );
		assertEquals( 995, squad.charge );
		squad.charge = 3;
		put( squad, 584, 860, 0, 0 );
		GameHarness.frames( 1 );
		assertNotNull( squad.children );
	}

	@Test
	public void thePusherTurnsThePull()
	{
		SquadController squad = play( 2 );
		put( squad, 300, 550, 0, 0 );
		GameHarness.frames( 1 );
		// At (300, 550) in level 2 the pusher sets gravity to (ONE / 2, -ONE / 2).
		assertEquals( FixedMath.pack( ONE / 2, -ONE / 2 ), squad.gravity );
	}

	@Test
	public void bordersBlinkOnTheirInterval()
	{
		play( 1 );
		LevelObject blinking = LevelObject.objects[ 2 ];
		boolean on = blinking.active;
		// The border changes within two frames of the start and changes back 31 frames, 1.55 s,
		// later.
		GameHarness.frames( 2 );
		assertEquals( !on, blinking.active );
		GameHarness.frames( 31 );
		assertEquals( on, blinking.active );
	}

	@Test
	public void aTeleportGlidesTheSquadToItsTarget()
	{
		SquadController squad = play( 2 );
		put( squad, 675, 90, 0, 0 );
		// Touching the teleport at (675, 90) puts the squad in state 11 while it glides; the loop
		// waits at most 40 frames for it to stop at (100, 150).
		GameHarness.frames( 1 );
		assertEquals( 11, squad.state );
		for( int i = 0; i < 40 && squad.state == 11; ++i )
		{
			GameHarness.frames( 1 );
		}
		assertEquals( 100, FixedMath.round( squad.posX ) );
		assertEquals( 150, FixedMath.round( squad.posY ) );
	}

	@Test
	public void aTeleportWithItsTargetOutsideEndsTheLevel()
	{
		SquadController squad = play( 3 );
		put( squad, 270, 120, 0, 0 );
		// Level 3's teleport starts off, so two frames on it keep play going; the up aim from cell
		// (10, 7) switches objects[0] on, and within 12 frames its target outside the map ends the
		// level.
		GameHarness.frames( 2 );
		assertEquals( 2, PuzzleCanvas.state ); // off until its switch is hit
		put( squad, 10 * 16 + 8, 7 * 16 + 8, 0, 0 );
		GameHarness.press( -1 );
		assertTrue( LevelObject.objects[ 0 ].active );
		put( squad, 270, 120, 0, 0 );
		GameHarness.frames( 12 );
		assertEquals( 4, PuzzleCanvas.state );
		assertEquals( 8, PuzzleCanvas.screenIndex );
	}

	@Test
	public void hashCyclesThePanelAndStarOpensAndScrollsTheWholeMap()
	{
		play( 2 );
		// Each # press steps the panel height to 51, 103 and then 0; a fourth press brings 51 back
		// before * opens the map view, state 7.
		int[] heights = { 51, 103, 0 };
		for( int height : heights )
		{
			GameHarness.press( 35 );
			assertEquals( height, PuzzleCanvas.panHeight );
		}
		GameHarness.press( 35 );
		GameHarness.press( 42 );
		assertEquals( 7, PuzzleCanvas.state );
		// The scroll is set to zero so the expected values after one right and one down press do
		// not depend on where the view opened.
		PuzzleCanvas.mapScrollX = PuzzleCanvas.mapScrollY = 0;
		GameHarness.press( -4 );
		GameHarness.press( -2 );
		assertEquals( 192 - 176, PuzzleCanvas.mapScrollX );
		assertEquals( 224 - 208, PuzzleCanvas.mapScrollY );
		GameHarness.press( -5 );
		assertEquals( 2, PuzzleCanvas.state );
		assertEquals( 51, PuzzleCanvas.panHeight );
		assertEquals( 0, PuzzleCanvas.panX );
		// Two more # presses take the panel from 51 back to 0 before level 0 starts.
		GameHarness.press( 35 );
		GameHarness.press( 35 );
		play( 0 ); // narrower than the screen: the map view centres it
		GameHarness.press( 42 );
		// The map view centres level 0's 44-pixel width in the 176-pixel screen at (176 - 44) / 2
		// = 66, and leaving it sets panX back to 0.
		assertEquals( ( 176 - 44 ) >> 1, PuzzleCanvas.panX );
		GameHarness.press( -5 );
		assertEquals( 0, PuzzleCanvas.panX );
	}
}
