
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet Game in MicroEmulator's headless host inside the test JVM, lets its
 * own loop carry it to the main menu, then stops that loop so that a test paints the frames and
 * presses the keys one by one on the game clock.
 */
final class GameHarness
{
	static RecordingGraphics graphics;

	static synchronized void start() throws Exception
	{
		if( graphics != null )
		{
			return;
		}
		Headless.main( new String[] { "--appclassloader", "system", "Game" } );
		long deadline = System.currentTimeMillis() + 60000L;
		while( ( Game.canvas == null || PuzzleCanvas.state != 4 ) && System.currentTimeMillis() < deadline )
		{
			Thread.sleep( 20L );
		}
		Thread loop = Game.canvas.gameThread;
		Game.canvas.gameThread = null;
		loop.join();
		graphics = new RecordingGraphics();
	}

	/** Paints count frames, moving the game clock on by 50 ms before each. */
	static void frames( int count )
	{
		while( --count >= 0 )
		{
			PuzzleCanvas.elapsedTime += 50L;
			graphics.texts.clear();
			Game.canvas.paint( graphics );
		}
	}

	static void press( int key )
	{
		hold( key, 1 );
	}

	/** Holds the key down for count frames, then releases it and paints one more frame. */
	static void hold( int key, int count )
	{
		Game.canvas.keyPressed( key );
		frames( count );
		Game.canvas.keyReleased( key );
		frames( 1 );
	}

	/** Records as a new install has them: nothing played, the first three levels open. */
	static void freshRecords()
	{
		for( int i = 0; i < PuzzleCanvas.bestTries.length; ++i )
		{
			PuzzleCanvas.bestTries[ i ] = 0;
			PuzzleCanvas.previousTries[ i ] = 0;
			PuzzleCanvas.times[ i ] = 10000;
			PuzzleCanvas.names[ i ] = "";
		}
		PuzzleCanvas.lastName = "";
		PuzzleCanvas.refreshLevelList();
	}

	/** Opens the main menu as the game shows it after loading. */
	static void mainMenu()
	{
		PuzzleCanvas.state = 4;
		PuzzleCanvas.screenIndex = 0;
		PuzzleCanvas.screens[ 0 ].cursor = 0;
		PuzzleCanvas.screens[ 1 ].cursor = 0;
		PuzzleCanvas.screens[ 1 ].scrollOffset = 0;
	}
}
