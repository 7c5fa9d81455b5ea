/*
 * Draws on a 176x208 off-screen image, passing each call on unchanged, while drawString also adds
 * its string to texts, so tests can look for words the game painted. GameHarness clears texts
 * before each painted frame, so the list holds only the strings of that frame.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: draws on an off-screen 176x208 image and keeps the strings of the current frame. */
final class RecordingGraphics extends Graphics
{
	/**
	 * Strings in the order drawn, repeats kept; only GameHarness.frames clears it.
	 */
	final List<String> texts = new ArrayList<String>();

	/**
	 * Clip and translate queries read back from this Graphics, so the game sees the state it set.
	 */
	private final Graphics g = Image.createImage( 176, 208 ).getGraphics();

	public void drawString( String s, int x, int y, int anchor ) { texts.add( s ); g.drawString( s, x, y, anchor ); }
	public void setColor( int rgb ) { g.setColor( rgb ); }
	public void setColor( int r, int gr, int b ) { g.setColor( r, gr, b ); }
	public void setFont( Font font ) { g.setFont( font ); }
	public Font getFont() { return g.getFont(); }
	public void fillRect( int x, int y, int w, int h ) { g.fillRect( x, y, w, h ); }
	public void drawRect( int x, int y, int w, int h ) { g.drawRect( x, y, w, h ); }
	public void fillRoundRect( int x, int y, int w, int h, int aw, int ah ) { g.fillRoundRect( x, y, w, h, aw, ah ); }
	public void drawRoundRect( int x, int y, int w, int h, int aw, int ah ) { g.drawRoundRect( x, y, w, h, aw, ah ); }
	public void drawLine( int x1, int y1, int x2, int y2 ) { g.drawLine( x1, y1, x2, y2 ); }
	public void drawImage( Image image, int x, int y, int anchor ) { g.drawImage( image, x, y, anchor ); }
	public void setClip( int x, int y, int w, int h ) { g.setClip( x, y, w, h ); }
	public int getClipX() { return g.getClipX(); }
	public int getClipY() { return g.getClipY(); }
	public int getClipWidth() { return g.getClipWidth(); }
	public int getClipHeight() { return g.getClipHeight(); }
	public void translate( int x, int y ) { g.translate( x, y ); }
	public int getTranslateX() { return g.getTranslateX(); }
	public int getTranslateY() { return g.getTranslateY(); }
}
