import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite holds the frames of one graphic pack entry. Its static state drives a resumable loader
 * that rebuilds a PNG per frame in a shared buffer.
 */
public final class Sprite
{
	public Image[] frames;
	public int frameWidth, frameHeight;
	public short[] offsetX, offsetY;

	public static int progressStep = 10; /** progress advance for the sprite pack */
	public static int loadIndex, entrySize; /** current sprite index and its data size */

	public static short currentKey;
	public static int pendingEntrySize; /** data size of the sprite being read */
	public static boolean resuming;

	public static int cacheCount;

	private static Sprite pending; /** sprite being read */
	private static int loadedFrames; /** frames read so far */
	private static int dataLength; /** image data */
	private static int frameTotal; /** number of frames */
	private static DataInputStream source;

	public static long memDelta = 0;

	/** draw specified frame */
	public final void drawFrame(Graphics g, int frame, int x, int y)
	{
		g.drawImage(frames[frame], x + offsetX[frame], y + offsetY[frame], 0);
	}


	/** load one part of sprites */
	public static final boolean loadNext() throws Exception
    {
		// if no sprites data loaded
		if (PuzzleCanvas.packProgress == null)
		{
			Game.open("gr.pak");

			// images number
			spriteCount = Game.entryKeys.length;

			// find total data size of all sprites
			int totalSize = 0;
            for (loadPos = 0; loadPos < Game.entrySizes.length; loadPos++)
            {
				totalSize += Game.entrySizes[loadPos];
            }
			// The progress bar takes the next progressStep slice of the load progress and is
			// scaled to the summed entry sizes.
			PuzzleCanvas.packProgress = Game.newRangeFrom(PuzzleCanvas.loadProgress, PuzzleCanvas.loadProgress[0],
			       							                     PuzzleCanvas.loadProgress[0] += Sprite.progressStep, totalSize);
			Sprite.keys = new short[spriteCount];
			Sprite.sprites = new Sprite[spriteCount];

			loadIndex = 0;
			resuming = false;
			return false;
		}
		else
		{
			// if all sprites are loaded
			if (loadIndex >= spriteCount)
			{
				// close file buffer
				Game.close();
				Game.unload("gr.pak");
				PuzzleCanvas.packProgress = null;
				// return true if it's completed OK
				return true;
			}

			// resuming shows that it's not a first pass over the current sprite
			if (!resuming)
			{
				entrySize = Game.currentSize;
				Sprite.currentKey = Game.currentKey;
			}
			pendingEntrySize = entrySize;
			// load current sprite
			Sprite.sprites[loadIndex] = Sprite.readSprite(Sprite.keys[loadIndex] = Sprite.currentKey,
				                                          !resuming ? Game.next() : null);
			resuming = true;

			// if not finished
			if (Sprite.sprites[loadIndex] == null)
			{
				return false;
			}
			resuming = false;

			// Progress advances by the whole entry size only once the sprite is complete.
			PuzzleCanvas.packProgress[0] += entrySize;
			loadIndex++;
		}
		return false;
	}

	/** find sprite by id */
	public static final Sprite findSprite(int id)
	{
		int i = keys.length;
		while (--i >= 0 && id != keys[i]);
		if (i > -1)
		{
			return Sprite.sprites[i];
		}
		else
		{
			return null;
		}
	}


	/** read sprite, big sprites are read in several calls */
	public static final Sprite readSprite(short id, DataInputStream stream) throws Exception
	{
		try
		{
			// A non-null pending means a large sprite is mid-load, so the header was already
			// consumed.
			if (Sprite.pending == null)
			{
				Sprite.source = stream;
				Sprite.pending = new Sprite();
				
				// sprite dimensions
				Sprite.pending.frameWidth = Sprite.source.readShort();
				Sprite.pending.frameHeight = Sprite.source.readShort();

				// frames
				Sprite.frameTotal =	Sprite.source.readShort();
				
				// data size
				Sprite.dataLength = Sprite.source.readInt();
				// extend buffer if too small
				if (Sprite.dataLength > Sprite.buffer.length)
				{
					Sprite.buffer = new byte[Sprite.dataLength ];
				}
				
				// room for mirrored frames
				int slotCount = id >= 10000 ? frameTotal << 1 : frameTotal;
				// create image holders
				pending.frames = new Image[slotCount];
				pending.offsetX = new short[slotCount];
				pending.offsetY = new short[slotCount];
				// it's image packed by PNG format, so write PNG header
				Sprite.pos = 0;
				Sprite.writeInt(-1991225785); // |
				Sprite.writeInt(218765834); // \_ PNG signature
				Sprite.writeInt(13); // IHDR size
				Sprite.writeInt(1229472850); // IHDR
				Sprite.writeInt(0); // width
				Sprite.writeInt(0); // height
				Sprite.writeInt(134414336); // image information
				Sprite.buffer[Sprite.pos++] = 0; // image information (part 2)
				Sprite.writeInt(0); // CRC
				// copy palette
				// PLTE size
				Sprite.pos = 33;
				int paletteSize;
				Sprite.writeInt(paletteSize = Sprite.source.readInt());
				Sprite.writeInt(1347179589); // PLTE
				// read palette
				Game.readFully(stream, Sprite.buffer, Sprite.pos, paletteSize);
				Sprite.pos += paletteSize; // update pointer
				// CRC
				Sprite.writeInt(Sprite.source.readInt());
				// transparency chunk
				if (Sprite.source.readBoolean())
				{
					Sprite.writeInt(1); // size
					Sprite.writeInt(1951551059); // tRNS
					Sprite.buffer[Sprite.pos++] = 0; // alpha of first palette entry
					Sprite.writeInt(1088870502); // CRC
				}
				// the IDAT chunk of each frame starts here
				Sprite.headerEnd = Sprite.pos;
				Sprite.loadedFrames = 0;

				if (Sprite.entrySize > 2048)
				{
					// big sprites are read one frame per call
					PuzzleCanvas.frameProgress = Game.newRangeFrom(PuzzleCanvas.packProgress, PuzzleCanvas.packProgress[0], PuzzleCanvas.packProgress[0] + Sprite.pendingEntrySize, Sprite.frameTotal);
					return null;
				}
			}
			// read frames
			do
			{
				// completed ?
				if (Sprite.loadedFrames >= Sprite.frameTotal) 
				{
					// terminate
					Sprite loaded = Sprite.pending;
					Sprite.pending = null; 
					PuzzleCanvas.frameProgress = null;
					return loaded;
				}

				Sprite.memDelta = Runtime.getRuntime().freeMemory();
				Sprite.pending.frames[Sprite.loadedFrames] = Sprite.readFrame(Sprite.dataLength, Sprite.source);
				Sprite.pending.offsetX[Sprite.loadedFrames] = Sprite.source.readShort();
				Sprite.pending.offsetY[Sprite.loadedFrames] = Sprite.source.readShort();

				// make mirror for each frame if sprite id >= 10000
				if (id >= 10000)
				{
					// make frame mirror
					Sprite.dataLength = Sprite.pos;
					// The mirrored x offset is measured from the opposite edge. With frameWidth
					// 40, offset 5 and image width 20, it is 40-5-20 = 15.
					Sprite.pending.offsetX[Sprite.frameTotal + Sprite.loadedFrames] = (short) (Sprite.pending.frameWidth - Sprite.pending.offsetX[Sprite.loadedFrames] - (Sprite.pending.frames[Sprite.frameTotal + Sprite.loadedFrames] = Sprite.mirrorImage(Sprite.dataLength)).getWidth());
					Sprite.pending.offsetY[Sprite.frameTotal + Sprite.loadedFrames] = Sprite.pending.offsetY[Sprite.loadedFrames];
				}

				Sprite.loadedFrames++;
				// Each frame collects garbage and sleeps briefly. memDelta records the free memory
				// consumed by that frame.
				System.gc();
				// short pause between frames
				Thread.sleep(10);
				Sprite.memDelta -= Runtime.getRuntime().freeMemory();

			}
			while (Sprite.entrySize <= 2048);
			PuzzleCanvas.frameProgress[0] = Sprite.loadedFrames;
		}
		catch (Exception e)
        { 
			// Any read failure drops the partial sprite so that the next call starts a new one.
			Sprite.pending = null; 
			throw new Exception("Error loading image");
        }
		return null;
	}


	/** read image from data source */
	public static final Image readFrame(int length, DataInputStream stream) throws Exception
	{
		// read width and height
		Sprite.pos = 16; // we need to reach IHDR data here
		Sprite.writeInt(Sprite.pixelWidth = stream.readInt()); // width
		Sprite.writeInt(Sprite.pixelRows = stream.readInt()); // height
		Sprite.pos += 5; // skip the image information bytes

		// IHDR CRC
		Sprite.writeInt(stream.readInt());

		// jump to the IDAT chunk
		Sprite.pos = Sprite.headerEnd;

		// IDAT size: zlib header, stored block header, data and Adler-32
		Sprite.writeInt((Sprite.chunkLength = stream.readInt()) + 11);
		Sprite.writeInt(1229209940); // IDAT
		// write data structure
		Sprite.buffer[Sprite.pos++] = 0x78; // zlib header
		Sprite.buffer[Sprite.pos++] = (byte) 0xDA;
		// A single stored block carries at most 65535 bytes, because the length is written as 16
		// bits.
		Sprite.buffer[Sprite.pos++] = 1;              // final stored block
		Sprite.buffer[Sprite.pos++] = (byte) Sprite.chunkLength;              // block length
		Sprite.buffer[Sprite.pos++] = (byte) (Sprite.chunkLength >> 8);
		// one's complement of block length
		Sprite.buffer[Sprite.pos++] = (byte) -(Sprite.buffer[Sprite.pos - 3] + 1);
		Sprite.buffer[Sprite.pos++] = (byte) -(Sprite.buffer[Sprite.pos - 3] + 1);

		// copy IDAT data
		Game.readFully(stream, Sprite.buffer, Sprite.pos, Sprite.chunkLength);
		Sprite.pos += Sprite.chunkLength; // move pointer

		Sprite.writeInt(stream.readInt()); // Adler-32
		Sprite.writeInt(stream.readInt()); // IDAT CRC

		// write IEND
		Sprite.writeInt(0); 
		Sprite.writeInt(1229278788); // IEND
		Sprite.writeInt(-1371381630); // IEND CRC

		// checksums of the mirrored frame
		Sprite.mirrorAdler = stream.readInt();
		Sprite.mirrorCrc = stream.readInt();

		return Image.createImage(Sprite.buffer, 0, Sprite.pos);
	}

	/** create mirror image of the last read frame */
	public static final Image mirrorImage(int length)
	{
		// rewrite checksums because mirrored data differ
		Sprite.pos -= 20; // back to Adler-32
		Sprite.writeInt(Sprite.mirrorAdler);
		Sprite.writeInt(Sprite.mirrorCrc);
		// Backs over the raw data plus the 5 stored block header bytes, so rows begin at pos, each
		// with a filter byte first.
		Sprite.pos -= (Sprite.chunkLength + 8); // move back to image data

		// make mirror of image
		int half = Sprite.pixelWidth >> 1; // image width half-length
		int lineLength;
		int lineSkip = (lineLength = Sprite.pixelWidth + 1) - half; // ' + 1' is one byte line filter
		int linePos = Sprite.pos + 1;
		for (int i1 = 0; i1 < Sprite.pixelRows; i1++)
		{
			// mirror line
			int endPos = linePos + lineLength - 2;
			for (int i2 = half; --i2 >= 0; )
			{
				byte b = Sprite.buffer[linePos];
				Sprite.buffer[linePos++] = Sprite.buffer[endPos];
				Sprite.buffer[endPos--] = b;
			}
			// move to next line 
			linePos += lineSkip;
		}
		return Image.createImage(Sprite.buffer, 0, length);
	}


		/** write integer to buffer using network byte order */
		public static final void writeInt(int value)
		{
			Sprite.buffer[Sprite.pos++] = (byte) ((value >>> 24) & 0xFF); // 4th byte
			Sprite.buffer[Sprite.pos++] = (byte) ((value >>> 16) & 0xFF); // 3rd byte
			Sprite.buffer[Sprite.pos++] = (byte) ((value >>> 8) & 0xFF); // 2nd byte
			Sprite.buffer[Sprite.pos++] = (byte) ((value >>> 0) & 0xFF); // 1st byte
		}

	// deallocate buffer
	public static final void reset()
	{
		Sprite.buffer = new byte[1];
	}


		/** working buffer */
		public static byte[] buffer = new byte[1];

	public static int mirrorAdler, mirrorCrc; /** checksums of the mirrored frame */
	public static int pos; /** buffer pointer */
	public static int pixelWidth, pixelRows; /** source image dimensions */
	public static int chunkLength; /** image data length */
	public static int headerEnd; /** position for IDAT tag (for fast jump) */
	// number of sprites in gr.pak, and a scratch index
	public static int spriteCount, loadPos;
	// references to all sprites
	public static Sprite[] sprites; public static short[] keys;
}
