/*
 * Stand-in for the phone's Nokia UI class, which no package registry serves: a Canvas shown full
 * screen, so the game gets every row of the display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode( true );
	}
}
