import javax.microedition.lcdui.Graphics;

/**
 * Aim line between a body and a target point.
 */
public final class Trajectory
{
	public SquadController body; // related ball
	public boolean active = false; /** mark if it's drawn and in queue for update */
	public int targetX, targetY;
	public int threshold;
	
	public boolean reversed;
	
	public int order;

	public long expireTime;

	/** constructor with ball */
    public Trajectory(SquadController body)
    {
		this.body = body;
	}


	/** draw at specified screen position */
	public final void drawTrajectory(Graphics g, boolean selected, boolean inMinimap)
	{
		// nothing to draw when inactive
		if (!active)
		{
			return;
		}

		if (inMinimap)
		{
			g.setColor(0x6CC72A);

			int shift = PuzzleCanvas.boardView.shift;
            // Shifting before rounding converts to minimap scale.
            tmpTargetX = FixedMath.round(targetX >> shift);
			tmpTargetY = FixedMath.round(targetY >> shift);

			tmpBodyX = FixedMath.round(body.posX >> shift);
			tmpBodyY = FixedMath.round(body.posY >> shift);

			// draw
			g.drawLine(tmpTargetX, tmpTargetY, tmpBodyX, tmpBodyY);
            return;
		}

		tmpTargetX = FixedMath.round(targetX);
		tmpTargetY = FixedMath.round(targetY);

		tmpBodyX = FixedMath.round(body.posX);
		tmpBodyY = FixedMath.round(body.posY);

		// line from the body to the middle point
		g.setColor(selected ? 0xFFDC00 : 0x6CC72A);
	    // The assignments reuse tmpBodyX/tmpBodyY as the midpoint for the next three lines.
	    g.drawLine(tmpBodyX, tmpBodyY, tmpBodyX = (tmpBodyX + tmpTargetX) >> 1, tmpBodyY = (tmpBodyY + tmpTargetY) >> 1);

		// three lines from around the target to the middle point
		g.setColor(selected ? 0xFFDC00 : 0x3D7002);
        g.drawLine(tmpTargetX - 2, tmpTargetY + 1, tmpBodyX, tmpBodyY);

		g.setColor(selected ? 0xFFDC00 : 0x508D23);
        g.drawLine(tmpTargetX + 2, tmpTargetY + 2, tmpBodyX, tmpBodyY);

		g.setColor(selected ? 0xFFDC00 : 0x6CC72A);
        g.drawLine(tmpTargetX + 1, tmpTargetY - 2, tmpBodyX, tmpBodyY);

	}

	/**
	 * Return new speed of ball
	 *
	 * @return force vector
	 */
	public final long computeForce()
	{
		if (!active)
		{
			return 0;
		}

		// calculate movement vector between two anchor points
		tmpVector = FixedMath.pack(targetX - body.posX,
		                               targetY - body.posY);
		tmpLength = FixedMath.normalize(tmpVector);

        tmpDistance = FixedMath.approxLength(tmpVector);

		// operate only out of 'zero' radius
		if (tmpDistance >= threshold)
		{
			int magnitude = FixedMath.mul(Math.abs(FixedMath.lowerWord(tmpLength)),
										  0x2 * 0x10000);
			int excess;
			// The ramp equals excess squared in fixed point, added to 1.0 below.
			int ramp = FixedMath.mul(excess = ((tmpDistance - threshold) / 4),
									 excess); // quadratic ramp
			// final scalar force
			int scale = FixedMath.mul(magnitude, FixedMath.fromInt(1) + ramp);

			return FixedMath.mulScalar(tmpLength, scale);
		}
		// if it isn't exceeded radius, will return 0,0 vector
		return 0;
	}

	/** set new positions */
	public final void aimAt(int targetX, int targetY, boolean power, boolean reversed)
	{
		active = true;
		if (!power)
		{
			this.targetX = FixedMath.fromInt(targetX);
			this.targetY = FixedMath.fromInt(targetY);
		}
		else
		{
			this.targetX = targetX;
			this.targetY = targetY;
		}

		threshold = FixedMath.approxLength(
				         FixedMath.pack(this.targetX - body.posX,
                                        this.targetY - body.posY));
		this.reversed = reversed;
		// expire time for reversed aim
		if (reversed)
		{
			// A reversed aim expires 100 ms after being set.
			this.expireTime = PuzzleCanvas.elapsedTime + 100;
		}
	}


		/** temp positions */
		private static int tmpTargetX, tmpTargetY, tmpBodyX, tmpBodyY;
    
    	/** temp variables for vector normalization */
		private static long tmpVector, tmpLength;
        private static int tmpDistance;
}
