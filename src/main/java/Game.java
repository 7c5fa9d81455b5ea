/*
 * Hosts the MIDlet and a set of static helpers shared by the rest of the game: resource archives,
 * record-store saves, key translation, text and bar drawing, and linear ranges. An archive is
 * first parsed by loadArchive into four hashtables keyed by its slash-prefixed path. openEntry
 * then searches those tables for one entry and returns a stream positioned at it, while open and
 * next walk entries in order through the shared stream and cursor fields. unload drops the tables
 * again. The constructor must run before loadArchive, since resources are located through the
 * stored instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet
{
	/**
	 * Shared stream set by open over the whole data block of one archive. next returns this same
	 * object without moving it, so the read position depends only on what callers have consumed.
	 */
	public static DataInputStream stream;

	/**
	 * Key, index and size of the entry the open/next cursor points at.
	 */
	public static short currentKey;

	public static int currentIndex;

	public static int currentSize;
	

	public void startApp() 
	{ 
		
	}

	public void pauseApp() 
	{
	
	}

	public void destroyApp( boolean unconditional )
	{
		
	}


	/**
	 * Key and size arrays of the archive last passed to open. close sets them to null, so calling
	 * next after close throws.
	 */
	public static short[] entryKeys;

	public static int[] entrySizes;

	/**
	 * Scratch state of openEntry's search, kept in fields rather than locals. searchIndex is
	 * reused afterwards to hold the found entry's offset.
	 */
	public static short[] loadKeys;

	public static byte[] loadData;

	public static int foundIndex;

	public static int searchIndex;
	
	/**
	 * Per-archive tables filled by loadArchive and emptied by unload, all keyed by the path with a
	 * leading slash. They hold the keys as short[], the offsets relative to the data block as
	 * int[], the sizes as int[], and the data block itself as byte[].
	 */
	public static Hashtable keyTable = new Hashtable();
	public static Hashtable offsetTable = new Hashtable();
	public static Hashtable sizeTable = new Hashtable();
	public static Hashtable dataTable = new Hashtable();
	
	public static Random random = new Random();

	public static Game instance;

	public static PuzzleCanvas canvas;

	/**
	 * Points the cursor at the first entry of an archive that loadArchive has already stored. If
	 * it was never loaded, the table lookups return null and indexing them throws; an archive with
	 * zero entries throws at index 0 as well.
	 */
	public static final void open( String path ) throws Exception 
	{
		path = "/" + path;

		entryKeys = (short[])keyTable.get(path);
		entrySizes = (int[])sizeTable.get(path);

		currentIndex = 0;
		currentKey = entryKeys[currentIndex];
		currentSize = entrySizes[currentIndex];

		stream = new DataInputStream(new ByteArrayInputStream((byte[])dataTable.get(path)));
	} //// open////

	

	public static final void close() throws Exception 
	{
		stream.close();
		stream = null;
		entryKeys = null;
		entrySizes = null;
		System.gc();
		Thread.sleep(20);
	} //// close ////

	/**
	 *
	 * Avança para a próxima entrada do arquivo aberto.
	 *
	 * @return Retorna a stream global.
	 */
	public static final DataInputStream next() throws Exception 
	{
		// Only the cursor fields change here. Once the index passes the last entry, currentKey and
		// currentSize keep the values of the last entry.
		currentIndex++;

		if( currentIndex < entryKeys.length )
		{
			currentKey = entryKeys[currentIndex];
			currentSize = entrySizes[currentIndex];
		} //// end if ////
		
		return stream;
	} //// next ////

	/**
	 *
	 * Carrega o dicionário do arquivo especificado.
	 *
	 * @param path Caminho do arquivo de onde será carregado o dicionário.
	 * @return Retorna verdadeiro se o arquivo foi encontrado.
	 */
	public static final boolean loadArchive( String path ) throws Exception
	{
		InputStream inputStream;
		
		path = "/" + path;

		// Returns false when the resource is absent, leaving the tables untouched.
		if( ( inputStream = instance.getClass().getResourceAsStream( path ) ) == null )
		{
			return false;
		}

		// Layout read here: an int entry count; then, per entry, an int key (kept only as its low
		// 16 bits), an int size and an int offset measured from the start of the file; then the
		// data bytes.
		DataInputStream stream = new DataInputStream( inputStream );
		int bytesToLoad = 0;
		int dataOffset = 0;
		int entryCount = stream.readInt();
		final short[] keys = new short[ entryCount ];
		final int[] sizes = new int[ entryCount ];
		final int[] offsets = new int[ entryCount ];

		for( int i = 0; i < entryCount; ++i )
		{
			keys[ i ] = ( short )stream.readInt();

			// The sum of all sizes decides how many bytes after the header are loaded into one
			// array.
			bytesToLoad += sizes[ i ] = stream.readInt();

			offsets[ i ] = stream.readInt();
		} //// end for ////

		byte[] data = new byte[ bytesToLoad ];
		
		readFully( stream, data, 0, data.length );

		// The header is 4 bytes of count plus 12 bytes per entry. Subtracting it turns file
		// offsets into indexes into data: with 2 entries the header is 28 bytes, and a stored
		// offset of 28 becomes 0.
		dataOffset = 4 + ( 12 * entryCount );
		
		for( int i = 0; i < entryCount; ++i )
		{
			offsets[ i ] -= dataOffset;
		} //// end for ////
		
		dataTable.put( path, data );
		keyTable.put( path, keys );
		offsetTable.put( path, offsets );
		sizeTable.put( path, sizes );
		
		stream.close();
		
		return true;
	} //// end loadArchive ////

	/**
	 * Finds the matching key by linear scan and returns a new stream that starts at that entry's
	 * offset and runs to the end of the data block, so the caller must stop after the entry's own
	 * bytes. The int key is compared with sign-extended short keys, so a key above 32767 never
	 * matches. When nothing matches, foundIndex stays -1 and the offset lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final DataInputStream openEntry( String path, int key  ) throws Exception 
	{
		DataInputStream stream;

		path = "/" + path;

		loadKeys = (short[])keyTable.get(path);

		foundIndex = -1;
		
		for( searchIndex = 0; searchIndex < loadKeys.length; ++searchIndex )
		{
			if( key == loadKeys[ searchIndex ] )
			{
				foundIndex = searchIndex;

				break;
			} //// end if ////
		} //// end for ////

		searchIndex = ((int[])offsetTable.get(path))[foundIndex];

		loadData = (byte[])dataTable.get(path);

		stream = new DataInputStream( new ByteArrayInputStream( 
				loadData, searchIndex, loadData.length - searchIndex ) );

		return stream;
	} //// end openEntry ////

	/**
	 *
	 * @param inputStream Stream de onde serão lidas as strings.
	 * @return Strings lidas da entrada.
	 */
	public static final String[] readStrings( final DataInputStream inputStream ) throws Exception
	{
		String[] strings = null;
		// Reads a short count followed by that many modified-UTF-8 strings. A zero count gives an
		// empty array, while a negative count makes the allocation throw.
		final int stringCount = inputStream.readShort();
		strings = new String[ stringCount ];

		for( int i = 0; i < stringCount; ++i )
		{
			strings[ i ] = inputStream.readUTF();
		} //// end for ////

		return strings;
	} //// end readStrings ////

	//////////////////////////////////////////////////////////////////////////////////

	public static final void unload( String path ) throws Exception
	{
		// Uses the same slash-prefixed key as loadArchive, so the caller passes the unprefixed
		// name. Unknown paths are simply ignored by Hashtable.remove.
		path = "/" + path;

		keyTable.remove(path);
		offsetTable.remove(path);
		sizeTable.remove(path);
		dataTable.remove(path);
		System.gc();
		Thread.sleep(50);
	} //// unload ////
	//////////////////////////////////////////////////////////////////////////////////

	/**
	 *
	 * Nome: readInts <br>
	 * Função: Lê alguns números inteiros da stream especificada.
	 *
	 * @param inputStream Stream de onde serão lidos os números.
	 * @return Números lidos.
	 */
	public static final int[] readInts( DataInputStream inputStream ) throws Exception
	{
		int[] ints = null;
		// Unlike readStrings, a count of zero or less returns null instead of an array, so callers
		// must check for null.
		int intCount = inputStream.readShort();

		if( intCount > 0 )
		{
			ints = new int[ intCount ];

			for( int i = 0; i < intCount; ++i )
			{
				ints[ i ] = inputStream.readInt();
			} //// end for ////
		} //// end if ////

		return ints;
	} //// end readInts /////

	/**
	 * Stops early without error if the stream ends, leaving the rest of the buffer unfilled.
	 */
	public static final void readFully( final DataInputStream inputStream, final byte[] data, int offset, int length ) throws Exception
	{
		int read;

		// Uma única leitura pode devolver menos bytes que o pedido.
		while( length > 0 && ( read = inputStream.read( data, offset, length ) ) > 0 )
		{
			offset += read;
			length -= read;
		} //// end while ////
	} //// readFully ////

	//////////////////////////////////////////////////////////////////////////////////
	//-- ### Record

	/**
	 *
	 * Salva um bloco de dados num registro.
	 *
	 * @param name Nome do registro.
	 * @param recordStream Bloco de dados a ser salvo.
	 */
	public static final void saveRecord( final String name, final ByteArrayOutputStream recordStream ) throws Exception
	{
		RecordStore recordStore;
		recordStore = RecordStore.openRecordStore( name, true );
		RecordEnumeration recordEnumeration = null;

		try
		{
			// Keeps one record per store by overwriting the first enumerated record. On an empty
			// store nextRecordId throws and the catch adds a new record instead; any other failure
			// inside the try also falls into this add path.
			recordEnumeration = recordStore.enumerateRecords( null, null, false );
			recordStore.setRecord( recordEnumeration.nextRecordId(), recordStream.toByteArray(), 0, recordStream.size() );
		} //// end try ////
		catch( Exception exception )
		{
			recordStore.addRecord( recordStream.toByteArray(), 0, recordStream.size() );
		} //// catch ////
		finally
		{
			recordStore.closeRecordStore();
		} //// finally ////
	} //// saveRecord ////

	/**
	 *
	 * Lê os dados de um registro como um DataInputStream.
	 *
	 * @param recordName Nome do registro.
	 * @return Dados do registro.
	 */
	public static final DataInputStream readRecord( final String recordName ) throws Exception
	{
		RecordEnumeration recordEnumeration;
		DataInputStream inputStream = null;
		RecordStore recordStore;
		// Opens without creating, so a missing store throws RecordStoreNotFoundException, and an
		// empty store makes nextRecord throw. The returned stream wraps the record bytes and stays
		// readable after the store is closed.
		recordStore = RecordStore.openRecordStore( recordName, false );
		recordEnumeration = recordStore.enumerateRecords( null, null, false );
		inputStream = new DataInputStream( new ByteArrayInputStream( recordEnumeration.nextRecord() ) );
		recordStore.closeRecordStore();

		return inputStream;
	} //// end readRecord ////

	//////////////////////////////////////////////////////////////////////////////////
	//-- ### Input

	/** Converte o código de tecla do aparelho num código interno. */
	public static final int keyCodeToKey( int keyCode )
	{
		// Codes 48 to 57 are returned unchanged. Every other code goes through the table below,
		// and unlisted codes give 0, which both index methods treat as no key.
		if( keyCode >= 48 && keyCode <= 57 )
		{
			return keyCode;
		} //// end if ////

		switch( keyCode )
		{
			case -1003: return 37;
			case -1002: return 34;
			case -1001: return 31;
			case -1000: return 30;
			case -50: return 38;
			case -11: return 34;
			case -10: return 33;
			case -8: return 37;
			case -7: return 31;
			case -6: return 30;
			case -5: return 32;
			case -4: return 4;
			case -3: return 3;
			case -2: return 2;
			case -1: return 1;

			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57: return  ( keyCode - 48 ) + 48;

			case 42: return 35;
			case 35: return 36;
		} //// end switch ////

		return 0;
	} //// keyCodeToKey ////

	/** Retorna o índice associado à tecla. */
	public static final int gameAction( int key )
	{
		// Different device codes can share one result: code -1 becomes 1 and code 50 passes
		// through as 50, and both map to action 1. Keys 35 and 36 return themselves.
		if( ( key = keyCodeToKey( key ) ) == 0 )
		{
			return 0;
		} //// end if ////

		switch( key )
		{
			case 1:
			case 50:
			{
				return 1;
			} //// end case ////

			case 2:
			case 56:
			{
				return 2;
			} //// end case ////

			case 3:
			case 52:
			{
				return 3;
			} //// end case ////

			case 4:
			case 54:
			{
				return 4;
			} //// end case ////

			case 30:
			{
				return 17;
			} //// end case ////

			case 31:
			{
				return 18;
			} //// end case ////

			case 32:
			case 53:
			{
				return 14;
			} //// end case ////

			case 35:
			case 36:
			{
				return key;
			} //// end case ////

			case 37:
			{
				return 16;
			} //// end case ////

			case 48:
			{
				return 15;
			} //// end case ////

			case 49:
			{
				return 10;
			} //// end case ////

			case 51:
			{
				return 11;
			} //// end case ////

			case 55:
			{
				return 12;
			} //// end case ////

			case 57:
			{
				return 13;
			} //// end case ////
		} //// end switch ////

		return 0;
	} //// gameAction ////

	public static final int getKeyAction( int key )
	{
		// Same translation step as gameAction but with a different table, and a 0 falls to the
		// final return. Several inputs share a result: 30, 32, 33 and 53 all give 20.
		switch( ( key = keyCodeToKey( key ) ) )
		{
			case 1:
			case 50:
			{
				return 1;
			} //// end case ////

			case 2:
			case 56:
			{
				return 2;
			} //// end case ////

			case 3:
			case 52:
			{
				return 3;
			} //// end case ////

			case 4:
			case 54:
			{
				return 4;
			} //// end case ////

			case 30:
			{
				return 20;
			} //// end case ////

			case 31:
			{
				return 21;
			} //// end case ////

			case 32:
			case 53:
			{
				return 20;
			} //// end case ////

			case 33:
			{
				return 20;
			} //// end case ////

			case 34:
			{
				return 21;
			} //// end case ////

			case 35:
			{
				return 23;
			} //// end case ////

			case 36:
			{
				return 22;
			} //// end case ////

			case 37:
			{
				return 37;
			} //// end case ////
		} //// end switch ////

		return 0;
	} //// getKeyAction ////

	//////////////////////////////////////////////////////////////////////////////////
	//-- ### Utils

	/** Verifica se retângulos se sobrepõem.
	  * @param x1 Coordenada x do retângulo 1.
	  * @param y1 Coordenada y do retângulo 1.
	  * @param w1 Largura do retângulo 1.
	  * @param h1 Altura do retângulo 1.
	  * @param x2 Coordenada x do retângulo 2.
	  * @param y2 Coordenada y do retângulo 2.
	  * @param w2 Largura do retângulo 2.
	  * @param h2 Altura do retângulo 2.
	  * @return Verdeiro se os retângulo se sobrepõem, falso caso contrário. */
	public static final boolean rectsOverlap( int x1, int y1, int w1, int h1,
	                int x2, int y2, int w2, int h2 )
	{
		// Edges are exclusive, so rectangles that only touch do not overlap. For example, x1=0,
		// w1=10 and x2=10 gives false because 10 < 10 fails.
		if ( x2 < x1 + w1 && y2 < y1 + h1 && x2 + w2 > x1 && y2 + h2 > y1 )
		{
			return true;
		} //// end if ////

		return false;
	} //// rectsOverlap ////

	/**
	 * Formats a count of seconds as MM:SS below one hour and H:MM:SS otherwise, with the hours
	 * unpadded. For example, 75 gives 01:15 and 3725 gives 1:02:05.
	 */
	public static final String formatTime( int time )
	{
		final int seconds = time % 60;
		int minutes = time / 60;
		String fmtTime = "";

		if( minutes < 60 )
		{
			fmtTime = ( ( ( minutes < 10 ) ? "0" : "" ) + "" + minutes + ":" +
			            ( ( ( seconds < 10 ) ? "0" : "" ) + "" + seconds ) );
		} //// end if ////
		else
		{
			final int hours = minutes / 60;
			minutes %= 60;
			fmtTime += hours + ":" + ( ( ( minutes < 10 ) ? "0" : "" ) + "" + minutes ) + ":" +
			           ( ( ( seconds < 10 ) ? "0" : "" ) + "" + seconds );
		} //// end else ////

		return fmtTime;
	} //// end formatTime ////

	/**
	 * Gera um número randômico de 0 a limit - 1.
	 *
	 * @param limit Limit superior para o número randômico gerado.
	 * @return Retorna um número randômico de 0 a limit - 1.
	 */
	public static int random( int limit )
	{
		// A limit of 0 is treated as 1, so the result is then always 0.
		if( limit == 0 )
		{
			limit = 1;
		} //// end if ////

	    int n;
	    int mod;
	    do
	    {
	    n = random.nextInt() >>> 1;
	    mod = n % (limit);
	    }
	    while( n - mod + (limit-1) < 0 );
	    return mod;
	}

	/**
	 * Draws a monospaced string with one glyph per character, using each character's position in
	 * symbols as the frame index in fontSprite. Characters missing from symbols draw nothing but
	 * still take up one cell.
	 */
	public static final void drawText( final Graphics g, final String text, int x, int y, int anchor,
	                                  final Sprite fontSprite, final String symbols )
	{
		final int textLength = text.length( );
		final int cw = fontSprite.frameWidth;
		final int ch = fontSprite.frameHeight;

		// The anchor shifts the start point by the string width. With 3 characters of width 8,
		// RIGHT at x=100 starts at 76 and HCENTER at x=100 starts at 88.
		if( ( anchor & Graphics.RIGHT ) != 0 )
		{
			x -= textLength * cw;
		} //// end if ////
		else if( ( anchor & Graphics.HCENTER ) != 0 )
		{
			x -= ( textLength * cw ) >> 1;
		} //// end else if ////

		if( ( anchor & Graphics.BOTTOM ) != 0 )
		{
			y -= ch;
		} //// end if ////
		else if( ( anchor & Graphics.VCENTER ) != 0 )
		{
			y -= ch >> 1;
		} //// end else if ////

		// Starts one cell to the left so that the increment at the top of the loop puts the first
		// glyph exactly at x.
		x -= cw;

		int symbolIndex;

		for( int i = 0; i < textLength; ++i )
		{
			x += cw;

			if( 0 <= ( symbolIndex = symbols.indexOf( text.charAt( i ) ) ) )
			{
				fontSprite.drawFrame( g, symbolIndex, x, y );
			} //// end if ////
		} //// end for ////
	} //// drawText ////

	//////////////////////////////////////////////////////////////////////////////////
	//-- ### Arrays

	static final int ARRAY_STR = 0;

	static final int ARRAY_ANC = 1;

	static final int ARRAY_OPT = 3;

	/**
	 *
	 * Reseta o array informado e seus conteúdos, se possível.
	 *
	 * @param array Array a ser reiniciado.
	 * @param arrayType Tipo de array.
	 */
	public static final void clearArray( final Object array, final int arrayType )
	{
		// Null arrays are ignored. arrayType must match the array's element type or the cast
		// throws ClassCastException, and a type not handled by the switch leaves the array
		// untouched. Elements are disposed where their class offers it, then set to null.
		if( array == null )
		{
			return;
		} //// end if ////

		switch( arrayType )
		{
			case Game.ARRAY_ANC:
			{
				final Anchor[] anchors = (Anchor[])array;

				for( int i = anchors.length; --i >= 0; )
				{
					if( anchors[ i ] != null )
					{
						anchors[ i ].clearSequence( );
					} //// end if ////

					anchors[ i ] = null;
				} //// end for ////

				break;
			} //// end case ////
			case Game.ARRAY_OPT:
			{
				final OptionList[] optionsLists = (OptionList[])array;

				for( int i = optionsLists.length; --i >= 0; )
				{
					if( optionsLists[ i ] != null )
					{
						optionsLists[ i ].dispose( );
					} //// end if ////

					optionsLists[ i ] = null;
				} //// end for ////

				break;
			} //// end case ////

			case Game.ARRAY_STR:
			{
				final String[] strings  = (String[])array;

				for( int i = strings.length; --i >= 0; )
				{
					strings[ i ] = null;
				} //// end for ////

				break;
			} //// end case ////
		} //// end switch ////
	} //// clearArray ////

	//////////////////////////////////////////////////////////////////////////////////
	//-- ### Range

	public static final  int[] newRange( int value, int limit, int delay )
	{
		// A range is an int[4]: index 0 is the current time, 1 the total duration, 2 the start
		// value and 3 the end value. The time starts at 0.
		final int[] ranges = new int[ 4 ];
		ranges[ 0 ] = 0;
		ranges[ 1 ] = delay;
		ranges[ 2 ] = value;
		ranges[ 3 ] = limit;

		return ranges;
	} //// newRange ////

	/**
	 *
	 * Cria uma nova faixa numérica.
	 *
	 * @param fromRange Faixa de onde estão sendo criados os limites.
	 * @param value Valor mínimo.
	 * @param limit Valor máximo.
	 * @param delay Tempo da animação.
	 * @return Faixa numérica pronta.
	 */
	public static final  int[] newRangeFrom( int[] fromRange, int value, int limit, int delay )
	{
		final int[] ranges = new int[ 4 ];
		ranges[ 0 ] = 0; // Valor atual.
		ranges[ 1 ] = delay; // Tempo total.
		// The endpoints are taken from fromRange evaluated at times value and limit, so the new
		// range follows the old one's line.
		ranges[ 2 ] = interpolate( fromRange, value );
		ranges[ 3 ] = interpolate( fromRange, limit );

		return ranges;
	} //// newRangeFrom ////

	/**
	 * Linear interpolation from ranges[2] at time 0 to ranges[3] at time ranges[1], computed in
	 * long so the product cannot overflow an int. For example, start 0, end 65536, duration 10 and
	 * time 5 give 32768. Times beyond the duration extrapolate, and a duration of 0 throws
	 * ArithmeticException.
	 */
	public static final  int interpolate( int[] ranges, int time )
	{
		return (int)( ( ( (long)ranges[ 3 ] - ranges[ 2 ] ) * time ) / ranges[ 1 ] + ranges[ 2 ] );
	} //// interpolate ////

	public static final  void setRangeValue( int[] ranges, int time )
	{
		ranges[ 0 ] = time;
	} //// end setRangeValue ////

	public static final  void drawRange( Graphics g, int[] ranges )
	{
		// The value at the stored current time is drawn on drawBarValue's scale, where 0x10000 is
		// full.
		drawBarValue( g, interpolate( ranges, ranges[ 0 ] ) );
	} ////end drawRange ////

	public static final void drawBarValue( Graphics g, int value )
	{
		// Values above 0x10000 are clamped, then scaled to a width of 0 to 176 pixels; for
		// example, 0x8000 gives 88.
		if( value > 0x10000 )
		{
			value = 0x10000;
		} //// end if ////

        value = ( value * 176 ) >> 16;

		g.setColor( 0 );
		g.fillRect( 0, 205, 176, 3 );

		g.setColor( 0xa0c0f0 );
		g.fillRect( 0, 206, value, 2 );
	} //// end drawBarValue ////

	public Game( ) throws Exception 
	{
		// instance is set first because loadArchive and exit use it. The canvas is then shown and
		// its thread started here in the constructor, since startApp is empty.
		instance = this;

		canvas = new PuzzleCanvas( );
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}

	public static final void exit( )
	{
		// Saves settings and stops sound before notifyDestroyed. Afterwards instance is null, so
		// loadArchive can no longer locate resources.
		PuzzleCanvas.saveConfig( );
		PuzzleCanvas.stopSound( );

		instance.destroyApp( true );
		instance.notifyDestroyed( );
		instance = null;
	} //// end exit ////

}
