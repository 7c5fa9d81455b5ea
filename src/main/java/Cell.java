/*
 * Describes one tile type: its collision shape, face types, kind and an optional frame animation.
 * readTileTable reads the sprite sheets and the whole tile table from a stream into LevelMap's
 * static fields. LevelMap.drawLayer then calls animate on every type during each base-layer draw.
 */
import java.io.DataInputStream;

public final class Cell
{
	public byte topType;

	public byte sideType;

	public byte shape;

	public byte kind;

	public short frameId;

	public short code;

	public int frameInterval;
	
	public short animCount;
	
	public int[] animFrames;
	
	public int animIndex;
	
	public long nextFrameTime;
	
	public boolean solid;

	public static int loopIndex;

	public Cell()
	{
		
	}

	public final void animate()
	{
		if(animFrames == null)
			return;
		
		// Waits until PuzzleCanvas.elapsedTime reaches nextFrameTime. nextFrameTime starts at 0,
		// so the first call steps at once from animIndex 0 to 1.
		if(nextFrameTime > PuzzleCanvas.elapsedTime)
			return;
		
		nextFrameTime = PuzzleCanvas.elapsedTime + frameInterval;
		
		if(++animIndex >= animCount)
		{
			animIndex = 0;
		}
		
		frameId = (short)animFrames[animIndex];
	}

	public final void readFrom( DataInputStream stream ) throws Exception
	{
		shape = stream.readByte();
		topType = stream.readByte();
		sideType = stream.readByte();
		kind = stream.readByte();
		frameId = stream.readShort( );
		code = stream.readShort( );
		frameInterval = stream.readInt( );
		solid = stream.readBoolean( );

		animCount = stream.readShort( );

		// An animCount of 0 or 1 marks a static tile: no frame list follows in the stream, and
		// animate does nothing.
		if( animCount > 1 )
		{
			animFrames = new int[ animCount ];

			for( loopIndex = 0; loopIndex < animCount; ++loopIndex )
			{
				animFrames[ loopIndex ] = stream.readInt( );
			} //// end for ////
		} //// end if ////
		else
		{
			animCount = 0;
			animFrames = null;
		}
	} //// end readFrom ////

	public static final void readTileTable( DataInputStream stream )
					throws Exception
	{
		LevelMap.tileSheet = Sprite.findSprite( stream.readShort( ) );
		LevelMap.overlaySheet = Sprite.findSprite( stream.readShort( ) );
		LevelObject.primarySprite = Sprite.findSprite( stream.readShort( ) );
		LevelObject.secondarySprite = Sprite.findSprite( stream.readShort( ) );
		LevelObject.horizontalSprite = Sprite.findSprite( stream.readShort( ) );
		LevelObject.verticalSprite = Sprite.findSprite( stream.readShort() );
		LevelObject.extraSprite = Sprite.findSprite( stream.readShort() );
		LevelMap.tileTypes = new Cell[ stream.readShort( ) ];

		for( int i = 0; i < LevelMap.tileTypes.length; ++i )
		{
			LevelMap.tileTypes[i] = new Cell();
			LevelMap.tileTypes[i].readFrom( stream );

			// Records the index of the last tile of kind 2 (open exit) as the done tile and of kind
			// 3 as the goal tile. If neither kind occurs, the previous values remain.
			switch( LevelMap.tileTypes[i].kind )
			{
				case 2:
				{
					LevelMap.doneTileIndex = i;

					break;
				} //// end case ////

				case 3:
				{
					LevelMap.goalTileIndex = i;

					break;
				} //// end case ////
			} //// end switch ////
		} //// end for ////
	} //// end readTileTable ////
} //// end class Cell ////
