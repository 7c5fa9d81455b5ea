import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * LevelObject holds one level object's bounds, behaviour and animation state. The static pool is
 * reused between levels.
 */
public final class LevelObject
{
	/** object types */
	public final static int SPIRAL = 0, PUSHER = 1, NOZZLE_O = 2, NOZZLE_C = 3, BORDER = 4, TELEPORT = 5;

	public byte kind; /** object type */

	/**
	 * Nozzle tops move, so yFixed holds the current top in 16.16 fixed point and altTop is the
	 * other end of the travel.
	 */
	public int left, right, yFixed, top, bottom, altTop; /** object bounds */
	public int color;
	public boolean active; // custom properties
	public int speed, dx, dy;
	// cells whose events switch the object: on facing up, off, either way, on facing down
	public short upCellX, upCellY, offCellX, offCellY, toggleCellX, toggleCellY, downCellX, downCellY;
	// animation
	public int animFrame;
	public boolean animForward;
	public boolean facingUp;
	public long nextFlipTime, nextToggleTime;
	// particles
	public byte[] particleLife;
	public int[] particleX, particleY;
	public byte[] particleDrift;
	
	public static LevelMap settings; /** level settings */

	// static object 
	public static LevelObject[] objects; public static int objectCount;

	public static Sprite primarySprite, secondarySprite, horizontalSprite, verticalSprite, extraSprite;

	/** hit point position */
	public static int hitX, hitY;

	/** draw object */
	public final void render(Graphics g, boolean inMinimap)
	{
		// time to animate ?
		boolean animate = nextFlipTime < PuzzleCanvas.elapsedTime;
		if (animate)
		{
			// calculate new animation time
			switch (kind)
			{
				// nozzles
				case NOZZLE_C:
				case NOZZLE_O: nextFlipTime = PuzzleCanvas.elapsedTime + 50; break;
				case BORDER: nextFlipTime = PuzzleCanvas.elapsedTime + 70; break;
				case TELEPORT: nextFlipTime = PuzzleCanvas.elapsedTime + 50; break;
			}
		}

		// if world mode (resize coordinates to screen space)
		int left = inMinimap ? this.left >> settings.shift : this.left;
		int right = inMinimap ? this.right >> settings.shift : this.right;
		int top = kind != NOZZLE_O && kind != NOZZLE_C ? inMinimap ? this.top >> settings.shift : this.top 
                                                       : inMinimap ? FixedMath.round(yFixed) >> settings.shift
                                                             	   : FixedMath.round(yFixed);
		int bottom = inMinimap ? this.bottom >> settings.shift : this.bottom;

		// check object's visibility
		boolean hidden = false;
		if (!inMinimap && !Game.rectsOverlap(PuzzleCanvas.clipX, PuzzleCanvas.clipY, PuzzleCanvas.viewWidth, PuzzleCanvas.viewHeight,
							      left, top, right - left, bottom - top))
		{
			// active nozzles and blinking borders keep their state outside the view
			if ((!active || kind != NOZZLE_O && kind != NOZZLE_C) && (kind != BORDER || speed == 0))
			{
				return;
			}

			// but must not be painted
			hidden = true;
		}

		switch (kind)
		{
			case SPIRAL:
				{
					// draw color rect
					g.setColor(color);
					g.fillRect(left, top, right - left + 1, bottom - top + 1);
				}
				break;

			case PUSHER: /// nothing to do
				break;

			case NOZZLE_O:
			case NOZZLE_C:
				{
					Sprite sprite = kind == NOZZLE_O ? primarySprite : secondarySprite;
					if (animate && !inMinimap)
					{
						if (!hidden)
						{
							// back and forth frame animation
							if (animForward && animFrame >= sprite.frames.length)
							{
								animForward = false;
							}
							if (!animForward && animFrame <= 0)
							{
								animForward = true;
							}
							if (animForward)
							{
								if (++animFrame >= sprite.frames.length - 1)
								{
									animForward = false;
								}
							}
							else if (--animFrame <= 0)
							{
								animForward = true;
							}

							// update particle effect
							for (int i1 = 0; i1 < particleLife.length; i1++)
							{
								// create new particle for free slot
								if (particleLife[i1] == 0)
								{
									particleLife[i1] = 1;
									// New particles keep 2 pixels from the side walls, and drift
									// starts between -1 and 2.
									particleX[i1] = Game.random((right - left) - 4) + 2;
									particleY[i1] = Game.random(bottom - top);
									particleDrift[i1] = (byte) (Game.random(4) - 1);
								}
								// increase size of particle
								else if (particleLife[i1] != 28)
								{
									particleLife[i1]++;
								}

								// up particle in the nozzle, free it when it reaches the top
								if ((particleY[i1] -= particleLife[i1] >> 3) < 0)
								{
									particleLife[i1] = 0;
								}
								// Drift cycles -1, 0, 1, 2, and 2 is drawn as no offset.
								if (++particleDrift[i1] > 2)
								{
									particleDrift[i1] = -1;
								}
							}
						}

						if (active) // move towards the target position
						{
							// Moves yFixed toward the end of travel opposite the starting top and
							// stops once that end is reached.
							int startPos = facingUp ? this.top : this.altTop;
							int oldPos = facingUp ? this.altTop : this.top;
							if (startPos > oldPos)
							{
								if (top > oldPos)
								{
									yFixed -= speed;
								}
							}
							else if (top < oldPos)
							{
								yFixed += speed;
							}
						}
					}

					if (!hidden)
					{
						// set base color
						g.setColor(kind == NOZZLE_O ? 0x2C7FD3 : 0xF6304C);
						g.fillRect(left, top, right - left + 1, bottom - top + 1);

						// draw nozzle frames along the top edge
						if (sprite != null && !inMinimap)
						{
							int spriteY = top - sprite.frameHeight;
							int frame = animFrame;
							for (int i1 = left; i1 < right; i1 += sprite.frameWidth)
							{
								sprite.drawFrame(g, frame, i1, spriteY);
								// Adjacent tiles use mirrored frame indices so the edge animation
								// alternates.
								frame = sprite.frames.length - frame - 1;
							}
						}

						// draw particles
						if (!inMinimap)
						{
		                	int particleSize;
							g.setColor(0xFFFFFF);
							for (int i1 = 0; i1 < particleLife.length; i1++)
							{
								if (0 != (particleSize = particleLife[i1]))
								{
									// get particle size
									if (1 > (particleSize >>= 3))
									{
										particleSize = 1;
									}
									g.drawRoundRect(particleX[i1] + (particleDrift[i1] == 2 ? 0 : particleDrift[i1]) - (particleSize >> 1) + left, top + (particleY[i1] - (particleSize >> 1)), particleSize, particleSize, particleSize, particleSize);
								}
							}
							return;
						}
					}
				}
				break;

			case BORDER:
				{
					if (animate) // time to animate ?
					{
						if (!inMinimap)
						{
							// blink
							if (speed != 0 && nextToggleTime < PuzzleCanvas.elapsedTime)
							{
								nextToggleTime = PuzzleCanvas.elapsedTime + speed;
								active = !active;
							}
							// animate if object is active
							if (!hidden)
							if (active && ++animFrame >= (right - left > bottom - top ? horizontalSprite : verticalSprite).frames.length)
							{
								animFrame = 0;
							}
						}
					}
					if (!hidden)
					if (right - left > bottom - top) // horizontal position
					{
						if (inMinimap) // worldmap
						{
							// not visible ?
							if (!active && speed == 0)
							{
								return;
							}
							// position on world map
							g.setColor(0xFF0000);
							g.fillRect(left, (bottom + top) >> 1, (right - left) + 1, 1);
						}
						else
						{
							// not visible ?
							if (!active)
							{
								return;
							}
							top = ((top + bottom) - horizontalSprite.frameHeight) >> 1;
							for (int i1 = left; i1 < right; i1 += horizontalSprite.frameWidth)
							{
								horizontalSprite.drawFrame(g, animFrame, i1, top);
							}
						}
					}
					else
					{
						if (inMinimap) // worldmap
						{
							if (!active && speed == 0)
							{
								return;
							}
							g.setColor(0xFF0000);
							g.fillRect((left + right) >> 1, top, 1, (bottom - top) + 1);
						}
						else
						{
							if (!active)
							{
								return;
							}
							left = ((left + right) - verticalSprite.frameWidth) >> 1;
							for (int i1 = top; i1 < bottom; i1 += verticalSprite.frameHeight)
							{
								verticalSprite.drawFrame(g, animFrame, left, i1);
							}
						}
					}
				}
				break;

			case TELEPORT:
				// do nothing if teleport isn't active
				if (!active)
				{
					return;
				}

				// animate particles
				if (animate && !inMinimap)
				{
					for (int i1 = 0; i1 < particleLife.length; i1++)
					{
						// restart particle at a random place after its last frame
						if (++particleLife[i1] == extraSprite.frames.length)
						{
							particleLife[i1] = 0;
							particleX[i1] = left + Game.random(right - left) - (extraSprite.frameWidth >> 1);
							particleY[i1] = top + Game.random(bottom - top) - (extraSprite.frameHeight >> 1);
						}
					}
				}

				if (!inMinimap)
				{
					// draw all elements
					for (int i1 = 0; i1 < particleLife.length; i1++)
					{
						extraSprite.drawFrame(g, particleLife[i1], particleX[i1], particleY[i1]);
					}
					return;
				}

				// set world map color
				g.setColor(0x00FFFF);
				g.fillRect(left, top, right - left + 1, bottom - top + 1);
				break;
		} // object type switch
	} // end of draw

	/** set active state, returns the state change key or null if unchanged */
	public final String toggleState(boolean mode)
	{
		// change object state
		switch (kind)
		{
			case PUSHER:
				// check if state changed
				if (mode == active)
				{
					return null;
				}
				active = mode;
				return mode ? "op" : "qr";

			case NOZZLE_O:
				// check if state changed
				if (mode == active)
				{
					return null;
				}
				active = mode;
				return mode ? "cd" : "ef";

			case NOZZLE_C:
				// check if state changed
				if (mode == active)
				{
					return null;
				}
				active = mode;
				return mode ? "gh" : "ij";

			case BORDER:
				// check if state changed
				if (mode == active)
				{
					return null;
				}
				active = mode;
				return mode ? "kl" : "mn";

            case TELEPORT:
                // check if state changed
                if (mode == active)
                {
                    return null;
                }
                active = mode;
                return mode ? "st" : "uv";
		}
		return null;
	}


	/** read all objects */
	public static final void readObjects(DataInputStream stream) throws Exception
	{
		int l = stream.readShort();
		LevelObject[] newSet;
		// check if list isn't cached or need to extend
		if (objects == null || l > objects.length)
		{
			// reuse old objects
			newSet = new LevelObject[l];
			int i1 = 0;
			if (objects != null)
			{
				// copy all possible from old set
				int i2 = objects.length;
				for (; i1 < i2; i1++)
				{
					// Particle arrays are dropped before the garbage collection so their memory
					// can be reclaimed. They are reallocated per kind below.
					objects[i1].particleDrift = null;
					objects[i1].particleLife = null;
					objects[i1].particleX = null;
					objects[i1].particleY = null;
					newSet[i1] = objects[i1];
				}
			}
			System.gc();
			// short pause after releasing the particle arrays
			Thread.sleep(20);

			// fill empty
			while (i1 < l) newSet[i1++] = new LevelObject();
			objects = newSet;
		}

		objectCount = l;
		for (int i1 = 0; i1 < l; i1++)
		{
			// base properties
			objects[i1].kind = stream.readByte();
			objects[i1].color = stream.readInt();
			// read bounds
			objects[i1].left = stream.readInt();
			objects[i1].right = stream.readInt();
			// The top is stored both as an int and as 16.16 fixed point for smooth nozzle
			// movement.
			objects[i1].yFixed = (objects[i1].top = stream.readInt()) << 16;
			objects[i1].bottom = stream.readInt();
			objects[i1].altTop = stream.readInt();
			// read properties
			objects[i1].speed = stream.readInt();
			objects[i1].dx = stream.readInt();
			objects[i1].dy = stream.readInt();
			objects[i1].active = stream.readBoolean();
			objects[i1].upCellX = stream.readShort(); objects[i1].upCellY = stream.readShort();
			objects[i1].offCellX = stream.readShort(); objects[i1].offCellY = stream.readShort();
			objects[i1].toggleCellX = stream.readShort(); objects[i1].toggleCellY = stream.readShort();
			objects[i1].downCellX = stream.readShort(); objects[i1].downCellY = stream.readShort();
			// init runtime params
			objects[i1].animFrame = 0;
			objects[i1].animForward = true;
			objects[i1].facingUp = true;
			switch (objects[i1].kind )
			{
				case NOZZLE_C:
				case NOZZLE_O:
					{
						int count = ((objects[i1].right - objects[i1].left) * (objects[i1].bottom - Math.min(
								                                                             objects[i1].top,
								                                                             objects[i1].altTop)) / 4098);
						if (15 > count)
						{
							count = 15;
						}

						objects[i1].particleDrift = new byte[count];
						objects[i1].particleLife = new byte[count];
						objects[i1].particleX = new int[count];
						objects[i1].particleY = new int[count];
					}
					break;

				case BORDER:
					// Converts 16.16 seconds to milliseconds. For example, 0x18000 (1.5) gives
					// 1500.
					objects[i1].speed = objects[i1].speed * 1000 >> 16;
					break;

				// teleport
				case TELEPORT:
					{
						// One particle per 64 square pixels, with a minimum of 3. Needs
						// extraSprite loaded first.
						int count = ((objects[i1].right - objects[i1].left) * (objects[i1].bottom - objects[i1].top) / 64);
						if (3 > count)
						{
							count = 3;
						}

						objects[i1].particleLife = new byte[count];
						objects[i1].particleX = new int[count];
						objects[i1].particleY = new int[count];
						// random start frame and place of each particle
						for (int i2 = 0; i2 < objects[i1].particleLife.length; i2++)
						{
							objects[i1].particleLife[i2] = (byte) Game.random(extraSprite.frames.length);
							objects[i1].particleX[i2] = objects[i1].left + (Game.random(
									                                                   objects[i1].right -
									                                                   objects[i1].left) -
	        							                                               (extraSprite.frameWidth >> 1));
							objects[i1].particleY[i2] = objects[i1].top + (Game.random(
									                                                   objects[i1].bottom -
									                                                   objects[i1].top) -
	        							                                               (extraSprite.frameHeight >> 1));
						}
					}
					break;
			} // type specific initialization action
		} // read objects loop
	} // end of read()


	/** test collision of specified point with all objects */
	public static final int checkCollision(int x, int y)
	{
		int state = 0;
		// by default apply gravity force
		PuzzleCanvas.player.gravity = FixedMath.pack(0, 0x1 * 0x8000);

		for (int i = 0; i < objectCount; i++)
		{
			// object bounds
			int left = objects[i].left;
			int right = objects[i].right;
			int top = (objects[i].kind == NOZZLE_O || objects[i].kind == NOZZLE_C) ? FixedMath.round(objects[i].yFixed) : objects[i].top;
			int bottom = objects[i].bottom;

			// point bounded ?
			if (x >= left && x <= right && y >= top && y <= bottom)
			{
				switch (objects[i].kind )
				{
					// apply pusher force
					case PUSHER:
						if (objects[i].active)
						{
							// force along the sign of each axis
							PuzzleCanvas.player.gravity = FixedMath.pack(
									       objects[i].dx > 0 ? 0x1 * 0x8000 :
									       objects[i].dx < 0 ? -0x1 * 0x8000 : 0,
 									       objects[i].dy > 0 ? 0x1 * 0x8000 :
                         							objects[i].dy < 0 ? -0x1 * 0x8000 : 0);
						}
						break;

					case NOZZLE_O:
						state |= 1;
						// reverse gravity force
				 		PuzzleCanvas.player.gravity = FixedMath.pack(0, -0x1 * 0x8000);
						break;

					case NOZZLE_C:
						state |= 2;
						break;

					// if border is visible
					case BORDER:
						if (objects[i].active) 
						{
							state |= 2;
						}
						break;

					// teleport
					case TELEPORT:
						// only if teleport is active
						if (objects[i].active )
						{
							// target inside the level
							if (objects[i].dx > 0 && objects[i].dy > 0 &&
								objects[i].dx < settings.mapWidth &&
								objects[i].dy < settings.mapHeight)
							{
								state |= 4;
								// store target point
								hitX = objects[i].dx; hitY = objects[i].dy;
							}
							else
							{
								state |= 8;
							}
						}
						break;
				} // end of objects type switch
			} // end of bounding handling
		} // end of cycle of all objects

		return state;
	}
}
