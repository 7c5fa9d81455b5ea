import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The key tables that play (gameAction) and the menus (getKeyAction) read the phone's keys through. */
public class KeyTableTest
{
	@Test
	public void playKeysGiveTheActionsPuzzleCanvasSwitchesOn()
	{
		int[][] keyToAction = {
			{ -1, 1 }, { -2, 2 }, { -3, 3 }, { -4, 4 },   // arrows
			{ 50, 1 }, { 56, 2 }, { 52, 3 }, { 54, 4 },   // 2 8 4 6
			{ 49, 10 }, { 51, 11 }, { 55, 12 }, { 57, 13 }, // 1 3 7 9: diagonals
			{ -5, 14 }, { 53, 14 }, { 48, 15 },          // fire and 5 drop all, 0 the newest
			{ -6, 17 }, { 35, 36 }, { 42, 35 },          // pause, panel, map
			{ 65, 0 } };
		for( int[] pair : keyToAction )
		{
			assertEquals( "key " + pair[ 0 ], pair[ 1 ], Game.gameAction( pair[ 0 ] ) );
		}
	}

	@Test
	public void menuKeysSelectGoBackAndEditNames()
	{
		int[][] keyToAction = {
			{ -1, 1 }, { -2, 2 }, { 50, 1 }, { 56, 2 },
			{ -5, 20 }, { -6, 20 }, { 53, 20 }, { -7, 21 }, // select, back
			{ 35, 22 }, { -8, 37 }, { -1003, 37 },         // case toggle, delete
			{ 48, 0 }, { 57, 0 } };
		for( int[] pair : keyToAction )
		{
			assertEquals( "key " + pair[ 0 ], pair[ 1 ], Game.getKeyAction( pair[ 0 ] ) );
		}
		// the name editor types the digit keys it is handed
		assertEquals( 57, Game.keyCodeToKey( 57 ) );
		assertEquals( 0, Game.keyCodeToKey( 65 ) );
	}
}
