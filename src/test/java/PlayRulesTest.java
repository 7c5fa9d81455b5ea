/*
 * Checks the game's building blocks one at a time, mostly outside a level: FixedMath's arithmetic
 * and packed pairs, LevelMap's tile collision and probe, the aim walk that places a rope, a rope's
 * pull, LevelObject's collision kinds and the tile and sprite animators. The helpers build a small
 * walled LevelMap and a squad standing in it, so each case sets a few cells and reads results in
 * pixels or fixed point. The game is still started first, as this code reads PuzzleCanvas statics
 * such as elapsedTime and player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on: fixed point, the tile shapes, the aim walk, the rope force, the objects. */
public class PlayRulesTest
{
	/**
	 * 1.0 in FixedMath's fixed point, with 16 fraction bits, so 3 * ONE / 2 is 1.5.
	 */
	static final int ONE = 0x10000;

	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.start();
	}

	/** A map of the shipped tile types: walls round rows x cols empty cells, with the given cells set. */
	static LevelMap map( int cols, int rows, int... cellAndTile )
	{
		LevelMap map = new LevelMap();
		// Cells are 16 pixels square, so cell (c, r) spans pixels 16c to 16c + 15 on x and 16r to
		// 16r + 15 on y.
		map.tileW = map.tileH = 16;
		map.cols = cols;
		map.rows = rows;
		map.tileIds = new byte[ cols * rows ];
		for( int r = 0; r < rows; ++r )
		{
			for( int c = 0; c < cols; ++c )
			{
				// Border cells get tile 0 and all others 255, the empty tile.
				map.tileIds[ r * cols + c ] = (byte)( c == 0 || r == 0 || c == cols - 1 || r == rows - 1 ? 0 : 255 );
			}
		}
		for( int i = 0; i < cellAndTile.length; i += 3 )
		{
			// cellAndTile is read as (column, row, tile) triples; 2, 0, 2 puts tile 2 at column 2
			// of the top row.
			map.tileIds[ cellAndTile[ i + 1 ] * cols + cellAndTile[ i ] ] = (byte)cellAndTile[ i + 2 ];
		}
		return map;
	}

	static SquadController squadAt( LevelMap map, int x, int y )
	{
		// activeLimit 5 lets the aim tests place ropes; the position is given in whole pixels and
		// stored in fixed point.
		SquadController squad = new SquadController( true );
		squad.map = map;
		squad.activeLimit = 5;
		squad.posX = FixedMath.fromInt( x );
		squad.posY = FixedMath.fromInt( y );
		return squad;
	}

	@Test
	public void fixedPointKeepsSignsAndRoundsHalfAway()
	{
		// 1.5 times -2 is -3 and -3 over 2 is -1.5, so signs survive; round takes 2.5 to 3 and
		// -2.5 to -3, away from zero, while one step under 2.5 gives 2.
		assertEquals( -3 * ONE, FixedMath.mul( 3 * ONE / 2, -2 * ONE ) );
		assertEquals( -3 * ONE / 2, FixedMath.div( -3 * ONE, 2 * ONE ) );
		assertEquals( 3, FixedMath.round( 5 * ONE / 2 ) );
		assertEquals( -3, FixedMath.round( -5 * ONE / 2 ) );
		assertEquals( 2, FixedMath.round( 5 * ONE / 2 - 1 ) );
		// pack keeps the sign of each half, and the length of (3, -4) is expected to come out
		// exactly 5.
		long v = FixedMath.pack( 5, -7 );
		assertEquals( 5, FixedMath.upperWord( v ) );
		assertEquals( -7, FixedMath.lowerWord( v ) );
		assertEquals( 5 * ONE, FixedMath.approxLength( FixedMath.pack( 3 * ONE, -4 * ONE ) ) );
		// Clamping (30, 40), of length 50, to 10 scales both parts by a fifth, giving (6, 8); the
		// zero vector normalizes to zero.
		long clamped = FixedMath.clampLength( FixedMath.pack( 30 * ONE, 40 * ONE ), 10 * ONE );
		assertEquals( 6, FixedMath.round( FixedMath.upperWord( clamped ) ) );
		assertEquals( 8, FixedMath.round( FixedMath.lowerWord( clamped ) ) );
		assertEquals( 0L, FixedMath.normalize( 0L ) );
	}

	@Test
	public void eachTileShapeIsSolidOnItsOwnSideOfTheDiagonal()
	{
		// tiles 1 to 4 are shapes 2 to 5, tile 8 (a target) is shape 0, tile 6 ice
		LevelMap map = map( 3, 3, 1, 1, 1 );
		// The centre cell spans pixels 16 to 31, so the offsets 2, 3 and 10 pick points on either
		// side of its diagonal for each of tiles 1 to 4.
		assertTrue( map.isSolidAt( 16 + 3, 16 + 4, true ) );
		assertFalse( map.isSolidAt( 16 + 10, 16 + 10, true ) );
		// Index 4 is the centre cell of the 3x3 map: row 1 times 3 plus column 1.
		map.tileIds[ 4 ] = 2;
		assertTrue( map.isSolidAt( 16 + 10, 16 + 2, true ) );
		assertFalse( map.isSolidAt( 16 + 2, 16 + 10, true ) );
		map.tileIds[ 4 ] = 3;
		assertTrue( map.isSolidAt( 16 + 2, 16 + 10, true ) );
		assertFalse( map.isSolidAt( 16 + 10, 16 + 2, true ) );
		map.tileIds[ 4 ] = 4;
		assertTrue( map.isSolidAt( 16 + 10, 16 + 10, true ) );
		assertFalse( map.isSolidAt( 16 + 2, 16 + 2, true ) );
		map.tileIds[ 4 ] = 8;
		// Tile 8 is not solid but records type 3 in lastType; tile 6 is solid with the flag false
		// and records type 2.
		assertFalse( map.isSolidAt( 24, 24, true ) );
		assertEquals( 3, map.lastType );
		map.tileIds[ 4 ] = 6;
		assertTrue( map.isSolidAt( 24, 24, false ) );
		assertEquals( 2, map.lastType );
		assertTrue( map.isSolidAt( 3 * 16 + 1, 24, true ) ); // outside the grid
	}

	@Test
	public void theProbeTellsWhichWayToBounce()
	{
		LevelMap map = map( 5, 5 );
		// The open area of the 5x5 map runs from 16 to 63 pixels, so (40, 40) with reach 6 touches
		// nothing and gives -1, while 20 or 60 on either axis comes within 6 pixels of a wall.
		assertEquals( -1, map.probeDirection( 40, 40, 6, true ) );
		assertEquals( 0, map.probeDirection( 40, 60, 6, true ) ); // floor: up
		assertEquals( 4, map.probeDirection( 40, 20, 6, true ) ); // ceiling: down
		assertEquals( 6, map.probeDirection( 60, 40, 6, true ) ); // right wall: left
		assertEquals( 2, map.probeDirection( 20, 40, 6, true ) ); // left wall: right
		// With the three cells next to the top-left corner emptied, only the corner cell stays a
		// wall near (12, 12), and the probe is expected to give the diagonal 3.
		map.tileIds[ 1 * 5 + 1 ] = (byte)255;
		map.tileIds[ 0 * 5 + 1 ] = (byte)255;
		map.tileIds[ 1 * 5 + 0 ] = (byte)255;
		assertEquals( 3, map.probeDirection( 12, 12, 6, true ) ); // a corner up-left: down-right
	}

	@Test
	public void theAimWalkStopsAtTheNearEdgeOfWhatItFinds()
	{
		LevelMap map = map( 6, 6 );
		SquadController squad = squadAt( map, 40, 40 );
		// From (40, 40) in the 6x6 map each straight aim ends on the near edge of the wall it
		// meets: 15 above and left, 80 below and right.
		int[][] directionAndAim = { { 0, -1, 40, 15 }, { 0, 1, 40, 80 }, { -1, 0, 15, 40 }, { 1, 0, 80, 40 } };
		for( int[] d : directionAndAim )
		{
			// The selection is cleared before each direction so that every moveUnit starts fresh.
			squad.clearSelection( true );
			squad.moveUnit( (byte)d[ 0 ], (byte)d[ 1 ], true );
			Trajectory rope = squad.units[ squad.targetIndex ];
			assertEquals( d[ 2 ] * ONE, rope.targetX );
			assertEquals( d[ 3 ] * ONE, rope.targetY );
			assertFalse( rope.reversed );
		}
		squad.clearSelection( true );
		squad.moveUnit( (byte)1, (byte)-1, true ); // diagonals keep to the 45 degree line
		Trajectory rope = squad.units[ squad.targetIndex ];
		// Up-right changes x and y by equal amounts and stops at y 16.
		assertEquals( rope.targetX - 40 * ONE, 40 * ONE - rope.targetY );
		assertEquals( 16 * ONE, rope.targetY );
	}

	@Test
	public void theAimWalkSlidesAlongSlopesSlipsOnIceAndSnapsToSwitches()
	{
		LevelMap map = map( 6, 6, 2, 0, 2 ); // a slope solid up-right above the squad
		SquadController squad = squadAt( map, 40, 40 );
		squad.moveUnit( (byte)0, (byte)-1, true );
		// The slope in the top row lets the aim slide on to y 8, the middle of that cell, instead
		// of stopping at 15.
		assertEquals( 8 * ONE, squad.units[ squad.targetIndex ].targetY );

		map.tileIds[ 2 ] = 6; // ice
		squad.clearSelection( true );
		squad.moveUnit( (byte)0, (byte)-1, true );
		Trajectory rope = squad.units[ squad.targetIndex ];
		// On ice the rope is reversed and set to expire 100 ms after the current clock.
		assertTrue( rope.reversed );
		assertEquals( PuzzleCanvas.elapsedTime + 100L, rope.expireTime );

		map.tileIds[ 2 ] = 7; // switch block: the aim snaps to its centre
		squad.clearSelection( true );
		squad.moveUnit( (byte)0, (byte)-1, true );
		rope = squad.units[ squad.targetIndex ];
		assertEquals( 40 * ONE, rope.targetX );
		assertEquals( 8 * ONE, rope.targetY );
		// lastCellX and lastCellY record the switch cell (2, 0) that the aim hit.
		assertEquals( 2, squad.lastCellX );
		assertEquals( 0, squad.lastCellY );
	}

	@Test
	public void aRopePullsFromItsLengthOnAndMoreTheFurther()
	{
		SquadController squad = squadAt( map( 3, 3 ), 0, 0 );
		Trajectory rope = squad.units[ 0 ];
		// A rope that has not been aimed gives no force.
		assertEquals( 0L, rope.computeForce() );
		rope.aimAt( 0, -100, false, false );
		// Aiming 100 pixels up sets threshold, the rope length, to 100; the squad is expected to
		// feel no pull at 99 pixels, -2 at exactly 100 and -10 at 108, all upward.
		assertEquals( 100 * ONE, rope.threshold );
		squad.posY = -ONE;
		assertEquals( 0L, rope.computeForce() );
		squad.posY = 8 * ONE;
		long pull = rope.computeForce();
		assertEquals( 0, FixedMath.upperWord( pull ) );
		assertEquals( -10, FixedMath.round( FixedMath.lowerWord( pull ) ) );
		squad.posY = 0;
		assertEquals( -2, FixedMath.round( FixedMath.lowerWord( rope.computeForce() ) ) );
		rope.aimAt( 100, 0, false, false ); // level with the squad it holds no weight
		squad.posX = -ONE;
		// Even at 101 pixels, one past the length, the level rope gives no pull.
		assertEquals( 0L, rope.computeForce() );
	}

	@Test
	public void objectsPushLiftAndSplitOnlyWhereTheSquadIs()
	{
		// The static object table and settings are saved and restored in finally, because later
		// tests play levels that rely on them.
		LevelObject[] objects = LevelObject.objects;
		int count = LevelObject.objectCount;
		LevelMap settings = LevelObject.settings;
		try
		{
			LevelObject.settings = new LevelMap();
			LevelObject.settings.mapWidth = LevelObject.settings.mapHeight = 200;
			LevelObject thing = new LevelObject();
			LevelObject.objects = new LevelObject[] { thing };
			LevelObject.objectCount = 1;
			// The object spans 0 to 10 on both axes; a point at x 10 is expected to hit and 11 to
			// miss.
			thing.right = thing.bottom = thing.altTop = 10;
			thing.active = true;
			// The gravity expected when no object acts: nothing across, ONE / 2 down.
			long gravity = FixedMath.pack( 0, ONE / 2 );
			int[][] kindAndMask = { { 0, 0 }, { 1, 0 }, { 2, 1 }, { 3, 2 }, { 4, 2 } };
			for( int[] k : kindAndMask )
			{
				thing.kind = (byte)k[ 0 ];
				// For a point on the edge, kinds 0 and 1 are expected to return 0, kind 2 return
				// 1, and kinds 3 and 4 return 2.
				assertEquals( "kind " + k[ 0 ], k[ 1 ], LevelObject.checkCollision( 10, 0 ) );
				assertEquals( 0, LevelObject.checkCollision( 11, 0 ) );
			}
			thing.kind = 1;
			thing.dx = 3;
			thing.dy = -2;
			LevelObject.checkCollision( 5, 5 );
			// Active kind 1 with dx 3 and dy -2 sets gravity to (ONE / 2, -ONE / 2); inactive, it
			// leaves the default, while inactive kind 2 still sets (0, -ONE / 2).
			assertEquals( FixedMath.pack( ONE / 2, -ONE / 2 ), PuzzleCanvas.player.gravity );
			thing.active = false;
			LevelObject.checkCollision( 5, 5 );
			assertEquals( gravity, PuzzleCanvas.player.gravity );
			thing.kind = 2;
			LevelObject.checkCollision( 5, 5 );
			assertEquals( FixedMath.pack( 0, -ONE / 2 ), PuzzleCanvas.player.gravity );
			thing.kind = 4;
			assertEquals( 0, LevelObject.checkCollision( 5, 5 ) ); // a border that is off
			thing.kind = 5;
			thing.active = true;
			thing.dx = 50;
			thing.dy = 60;
			// Kind 5 reports its dx and dy in hitX and hitY and returns 4 while they lie inside
			// the 200-pixel map; at x 500 it returns 8.
			assertEquals( 4, LevelObject.checkCollision( 5, 5 ) );
			assertEquals( 50, LevelObject.hitX );
			assertEquals( 60, LevelObject.hitY );
			thing.dx = 500;
			assertEquals( 8, LevelObject.checkCollision( 5, 5 ) );
		}
		finally
		{
			LevelObject.objects = objects;
			LevelObject.objectCount = count;
			LevelObject.settings = settings;
		}
	}

	@Test
	public void animatedTilesStepThroughTheirFramesOnTheirInterval()
	{
		// With nextFrameTime 0 the first animate shows frame 17; a second call at the same clock
		// keeps it, and only after frameInterval does it move to frame 14.
		Cell tile = LevelMap.tileTypes[ 14 ];
		tile.nextFrameTime = 0L;
		tile.animIndex = 0;
		tile.animate();
		assertEquals( 17, tile.frameId );
		tile.animate();
		assertEquals( 17, tile.frameId );
		PuzzleCanvas.elapsedTime += tile.frameInterval;
		tile.animate();
		assertEquals( 14, tile.frameId );
		// Tile type 0 has no animation frames.
		assertEquals( 0, LevelMap.tileTypes[ 0 ].animCount );
	}

	@Test
	public void anAnimatorWithItsSequenceClearedStepsThroughItsFrames()
	{
		Anchor anchor = new Anchor( PuzzleCanvas.player.animator.frames, 0, 1 );
		// After clearSequence the sequence just set no longer applies, and one advance is expected
		// to give frame 2 modulo frameCount.
		anchor.setSequence( new int[] { 1 } );
		anchor.clearSequence( );
		anchor.advance( );
		assertEquals( 2 % anchor.frameCount, anchor.currentFrame );
	}
}
