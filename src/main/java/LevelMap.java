/*
 * Holds one level's tile grid and answers drawing, scrolling and collision queries about it.
 * loadLevel reads the grid from an entry of lev.pak, after Cell.readTileTable has filled the
 * shared tile types and sprite sheets. The grid is drawn in two coordinate systems: the base layer
 * in tile pixels, windowed by PuzzleCanvas.clipX/clipY, and the overlay in cell pixels, windowed
 * by mapScrollX/mapScrollY, with shift converting between them. scrollTo updates both windows.
 * Collision queries pass from isSolidAt through getCellValue and tileAt to the Cell's shape.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelMap
{
	public int firstCol;

	public int firstRow;

	public int offsetX;

	public int offsetY;

	public int startCol;

	public int startRow;

	public int drawX;

	public int drawY;

	public int pixelWidth;

	public int pixelHeight;

	public int tileW;
	public int tileH;

	public int cols;
	public int rows;

	public static Sprite tileSheet;
	public static Sprite overlaySheet;

	public int mapWidth;
	public int mapHeight;

	public int cellW;
	public int cellH;

	public int shift;

	/**
	 * One byte per cell in row-major order, at index r*cols+c. The buffer only ever grows, so it
	 * may be longer than cols*rows.
	 */
	public byte[] tileIds;

	public static Cell[] tileTypes;
	public static Cell emptyTile = new Cell();

	static
	{
		emptyTile.shape = 0;
		emptyTile.topType = 0;
		emptyTile.sideType = 0;
		emptyTile.kind = 0;
		emptyTile.frameId = -1;
	}

	public byte lastType;
	public int lastCol;
	public int lastRow;
	public int spawnX;
	public int spawnY;
	public int background;
	public boolean autoSpawn;
	public int pickupCount;
	public static int doneTileIndex;
	public static int goalTileIndex;
	public int goalCellIndex;
	public int visitCount;
	public static int tempIndex;
	public static int tempValue;
	public static Cell currentTile;

	/**
	 * Draws either the base layer (overview false) from tileSheet or the overlay (overview true)
	 * from overlaySheet. In base mode only tiles whose solid flag equals solid are drawn, letting
	 * solid and non-solid tiles be drawn in separate calls. Tiles with a negative frameId are
	 * skipped in both modes.
	 */
	public final void drawLayer( Graphics g, boolean overview, boolean solid )
	{
		Sprite tileSheet = null;
		int col;
		int row;
		int dx;
		int dy;
		int limitX;
		int tileW;
		int limitY;
		int tileH;

		row = ( overview ? startRow : firstRow );
		dy = ( overview ? drawY : offsetY );
		tileSheet = ( overview ? LevelMap.overlaySheet : LevelMap.tileSheet );
		limitY = ( overview ? PuzzleCanvas.mapScrollY + PuzzleCanvas.panHeight : PuzzleCanvas.clipY + PuzzleCanvas.viewHeight );
		limitX = ( overview ? PuzzleCanvas.mapScrollX + PuzzleCanvas.panWidth : PuzzleCanvas.clipX + PuzzleCanvas.viewWidth );
		tileW = ( overview ? cellW : this.tileW );
		tileH = ( overview ? cellH : this.tileH );

		for( ; dy < limitY && row < rows; dy += tileH, ++row )
		{
			col = ( overview ? startCol : firstCol );
			dx = ( overview ? drawX : offsetX );

			for( ; dx < limitX && col < cols; dx += tileW, ++col )
			{
				currentTile = tileAt(col, row);

				if( ( ( overview ) || currentTile.solid == solid ) && currentTile.frameId >= 0 )
				{
					tileSheet.drawFrame( g, currentTile.frameId, dx, dy );
				} //// end if ////
			} //// end for ////
		} //// end for ////

		// Tile animations advance once per base-layer draw, so their timing is tied to
		// base-layer calls rather than overlay draws.
		if( !overview )
		{
			for( tempIndex = 0; tempIndex < tileTypes.length; ++tempIndex )
			{
				tileTypes[tempIndex].animate();
			}
		}
	} //// drawLayer ////

	public final byte getCellValue( int col, int row, boolean up )
	{
		// Returns the cell's shape when the chosen face type is non-zero and 0 when it is zero.
		// Anything outside the grid gives 1, which isSolidAt treats as solid. Side queries also
		// record lastCol and lastRow.
		if( col >= 0 && col < cols && row >= 0 && row < rows )
		{
			Cell cell;
			cell = tileAt(col, row);
			
			if( up )
			{
				lastType = cell.topType;

				if( cell.topType == 0 )
				{
					return 0;
				}
				
				return cell.shape;
			} //// end if ////
			else
			{
				lastType = cell.sideType;
				lastCol = col;
				lastRow = row;

				if( cell.sideType == 0 )
				{
					return 0;
				}
				else
				{
					return cell.shape;
				}
			}
		} //// end if ////

		return 1;
	} //// getCellValue ////

	public final void scrollTo( int x, int y )
	{
		// The overlay window works in cell pixels, so the target is scaled down by shift; with
		// shift 2, x=100 becomes 25.
		int cellX = x >> shift;
		int cellY = y >> shift;

		if( mapWidth <= PuzzleCanvas.panWidth )
		{
			startCol = 0;
			drawX = 0;
			PuzzleCanvas.mapScrollX = 0;
		}
		else
		{
			// Centres the pan on the target and clamps it to the range 0 to mapWidth - panWidth.
			// startCol and drawX are recomputed only when the pan actually changes.
			int panX = cellX - ( PuzzleCanvas.panWidth >> 1 );

			if( panX > ( mapWidth - PuzzleCanvas.panWidth ) )
			{
				panX = mapWidth - PuzzleCanvas.panWidth;
			} //// end if ////

			if( panX < 0 )
			{
				panX = 0;
			} //// end if ////

			if( panX != PuzzleCanvas.mapScrollX )
			{
				PuzzleCanvas.mapScrollX = panX;
				startCol = panX / cellW;
				drawX = ( startCol * cellW );
			} //// end if ////
		} //// end else ////

		if( mapHeight <= PuzzleCanvas.panHeight )
		{
			startRow = 0;
			drawY = 0;
			PuzzleCanvas.mapScrollY = 0;
		}
		else
		{
			int panY = cellY - ( PuzzleCanvas.panHeight >> 1 );

			if( panY > ( mapHeight - PuzzleCanvas.panHeight ) )
			{
				panY = mapHeight - PuzzleCanvas.panHeight;
			} //// end if ////

			if( panY < 0 )
			{
				panY = 0;
			} //// end if ////

			if( panY != PuzzleCanvas.mapScrollY )
			{
				PuzzleCanvas.mapScrollY = panY;
				startRow = panY / cellH;
				drawY = ( startRow * cellH );
			} //// end if ////
		} //// end else ////

		// The same centring and clamping then apply to the base view in tile pixels, updating
		// clipX/clipY and the first visible tile.
		x -= PuzzleCanvas.viewWidth >> 1;
		y -= PuzzleCanvas.viewHeight >> 1;

		if( x > ( pixelWidth - PuzzleCanvas.viewWidth ) )
		{
			x = pixelWidth - PuzzleCanvas.viewWidth;
		} //// end if ////

		if( x < 0 )
		{
			x = 0;
		} //// end if ////

		if( y > ( pixelHeight - PuzzleCanvas.viewHeight ) )
		{
			y = pixelHeight - PuzzleCanvas.viewHeight;
		} //// end if ////

		if( y < 0 )
		{
			y = 0;
		} //// end if ////

		if( x != PuzzleCanvas.clipX )
		{
			PuzzleCanvas.clipX = x;
			firstCol = x / tileW;
			offsetX = ( firstCol * tileW );
		} //// end if ////

		if( y != PuzzleCanvas.clipY )
		{
			PuzzleCanvas.clipY = y;
			firstRow = y / tileH;
			offsetY = ( firstRow * tileH );
		} //// end if ////
	} //// scrollTo ////

	public final byte probeDirection( int x, int y, int radius, boolean up )
	{
		// Samples the four corners of a square of the given radius and sums their votes. If only
		// the top-left corner is solid, horizontal and vertical are both 1; if both top corners
		// are solid, they are 2 and 0. The signs of the sums, vertical first, select the direction
		// from SquadController.
		byte horizontal = 0;
		byte vertical = 0;

		if( isSolidAt( x - radius, y - radius, up ) )
		{
			horizontal = 1;
			vertical = 1;
		} //// end if ////

		if( isSolidAt( x + radius, y - radius, up ) )
		{
			++horizontal;
			--vertical;
		} //// end if ////

		if( isSolidAt( x - radius, y + radius, up ) )
		{
			--horizontal;
			++vertical;
		} //// end if ////

		if( isSolidAt( x + radius, y + radius, up ) )
		{
			--horizontal;
			--vertical;
		} //// end if ////

		return ( SquadController.directionFor( ( byte )( vertical < 0 ? -1 : ( vertical > 0 ? 1 : 0 ) ),
							( byte )( horizontal < 0 ? -1 : ( horizontal > 0 ? 1 : 0 ) ) ) );
	} //// end probeDirection ////

	public final Cell tileAt( int c, int r )
	{
		if( c < 0 || c >= cols || r < 0 || r >= rows )
		{
			return emptyTile;
		} //// end if ////

		tempIndex = tileIds[r * cols + c];

		// Índices gravados como byte: valores abaixo de -1 voltam à faixa sem sinal.
		if( tempIndex < -1 )
		{
			tempIndex += 256;
		} //// end if ////

		// Only a stored 255, read back as -1, reaches here, and it means no tile. A stored 200,
		// read back as -56, has already been restored to 200 above.
		if( tempIndex < 0 )
		{
			return emptyTile;
		} //// end if ////

		return tileTypes[tempIndex];
	} //// end tileAt ////

	public final boolean isSolidAt(int px, int py, boolean up)
	{
		// Position within the tile, used by the diagonal shapes. With tileW 8, shape 2 is solid at
		// (3,4) because 7 <= 7, but not at (4,4). Shape 3 is solid on and above the main diagonal,
		// and shape 4 on and below it.
		int cx = px % tileW;
		int cy = py % tileH;

		byte shape = getCellValue( px < 0 ? -1 : px / tileW, py < 0 ? -1 : py / tileH, up);

		switch (shape)
		{
			case 0:
			{
				return false;
			}
			case 2:
			{
				if( cx + cy <= ( tileW - 1 ) )
				{
					return true;
				}
				return false;
			}
			case 5:
			{
				if( cx + cy >= ( tileW - 1 ) )
				{
					return true;
				}
				return false;
			}
			case 3:
			{
				if( cx >= cy )
				{
					return true;
				}
				return false;
			}
			case 4:
			{
				if( cx <= cy )
				{
					return true;
				}
				return false;
			}
			// Any other value, including the 1 returned outside the grid, is fully solid.
			default:
			{
				return true;
			}
		} //// end switch ////
	} //// end isSolidAt ////

	public final void loadLevel( short num, boolean withObjs )
					throws Exception
	{
		DataInputStream stream;

		System.gc( );
		
		Thread.sleep( 50 );
		
		// Requires lev.pak to have been loaded with loadArchive and the tile table to have been
		// read, since the sheet sizes and tileTypes are used below.
		stream = Game.openEntry( "lev.pak", num );

		tileW = LevelMap.tileSheet.frameWidth;
		tileH = LevelMap.tileSheet.frameHeight;
		cellW = LevelMap.overlaySheet.frameWidth;
		cellH = LevelMap.overlaySheet.frameHeight;
		cols = stream.readShort( );
		rows = stream.readShort( );
		pixelWidth = cols * tileW;
		pixelHeight = rows * tileH;

		// shift becomes log2 of the tile-to-cell width ratio when that ratio is a power of two:
		// ratio 4 stops at mask 4 with shift 2, and ratio 1 gives 0.
		int ratio = tileW / cellW;

		shift = 0;

		if( ratio != 0 )
		{
			int mask = 1;

			while( ratio != ( ratio & mask ) )
			{
				++shift;
				mask <<= 1;
			} //// end while ////
		} //// end if ////

		mapWidth = ( pixelWidth >> shift );
		mapHeight = ( pixelHeight >> shift );

		int length = cols * rows;

		// The grid buffer is reused when it is large enough, so only its first cols*rows bytes are
		// meaningful.
		if( tileIds == null || tileIds.length < length )
		{
			tileIds = null;
			System.gc();
			Thread.sleep( 20 );
			tileIds = new byte[length];
		}
		
		pickupCount = 0;
		visitCount = 0;
		goalCellIndex = -1;

		for( tempIndex = 0; tempIndex < length; ++tempIndex )
		{
			tempValue = stream.readUnsignedByte( );

			// 255 marks an empty cell. Any other byte indexes tileTypes, and the loop records the
			// goal cell's position and counts the cells of kind 4.
			if( tempValue != 255 )
			{
				if( tempValue == goalTileIndex )
				{
					goalCellIndex = tempIndex;
				} //// end if ////
				else if( LevelMap.tileTypes[tempValue].kind == 4 )
				{
					++pickupCount;
				} //// end else if ////
			} //// end if ////

			tileIds[tempIndex] = ( byte )tempValue;
		} //// end for ////

		// After the grid come three ints, a flag and the level objects, read in that order.
		spawnX = stream.readInt( );
		spawnY = stream.readInt( );
		background = stream.readInt( );

		autoSpawn = stream.readBoolean( );

		LevelObject.readObjects( stream );

		LevelObject.settings = this;

		stream.close( );
                
		System.gc( );
		Thread.sleep( 50 );
	} ////loadLevel ////

}
