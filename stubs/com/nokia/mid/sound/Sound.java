/*
 * Stand-in for the phone's Nokia sound class, which no package registry serves. It keeps the data
 * it is given; playing and stopping it are the device's part, so they do nothing here.
 */
package com.nokia.mid.sound;

public class Sound
{
	private final byte[] data;

	public Sound( byte[] data, int type )
	{
		this.data = data;
	}

	public void play( int loop )
	{
	}

	public void stop()
	{
	}
}
