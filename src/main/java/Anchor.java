/*
 * Animates a sprite at a position, either by stepping through all of the sprite's frames or
 * through a given sequence of frame indexes. advance moves one step and returns false exactly when
 * it wraps back to the start, which marks a completed loop. draw shows currentFrame at posX and
 * posY.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Classe que representa uma âncora.
 */
public final class Anchor
{
	public int posX;

    public int posY;

    public Sprite frames;

    public int baseFrame;

    public int currentFrame;

    public int frameCount;

    public int delay;

    public int[] sequence;

    public boolean usesSequence;

    public int sequenceIndex;

    public Anchor( Sprite frames, int baseFrame, int delay ) throws NullPointerException, IllegalArgumentException
    {
        this.frames = frames;
        this.baseFrame = baseFrame;
        this.delay = delay;

        // A sprite with no frames counts as one, so advance wraps straight back to 0.
        frameCount = frames.frames.length;
        frameCount = ( ( 0 == frameCount ) ? 1 : frameCount );
    } //// Anchor ////

    public final void clearSequence( )
    {
        sequence = null;
        usesSequence = false;
    } //// end clearSequence ////

	public final void setPosition( int x, int y )
	{
		posX = x;
		posY = y;
	} //// end setPosition ////

    public final void draw( Graphics g )
    {
        frames.drawFrame( g, currentFrame, posX, posY );
    } //// end draw ////

    public final boolean advance( )
    {
        boolean ret = true;

        if( usesSequence )
        {
            ++sequenceIndex;

            if( sequenceIndex >= sequence.length )
            {
                sequenceIndex = 0;
                ret = false;
            } //// end if ////

            currentFrame = sequence[ sequenceIndex ];
        } //// end if ////
        else
        {
            ++currentFrame;

            if( currentFrame >= frameCount )
            {
                currentFrame = 0;
                ret = false;
            } //// end if ////
        } //// end else ////

        return ret;
    } //// end advance ////

    /**
     * A null sequence switches back to plain frame stepping from frame 0. Otherwise the sequence's
     * first frame is shown at once, so an empty array throws.
     */
    public final void setSequence( final int[] sequence )
    {
        this.sequence = sequence;
        this.usesSequence = true;
        this.sequenceIndex = 0;

        if( null == sequence )
        {
            this.usesSequence = false;
            this.currentFrame = 0;

            return;
        } //// end if ////

        this.currentFrame = this.sequence[ this.sequenceIndex ];
    } //// end setSequence ////
} //// end class Anchor ////
