/*
 * Records one touch press or release at a position, together with its source client and a time
 * converted from microseconds to milliseconds.
 */
package com.brivorio.meson.gl.remote;

class TouchEvent
{	
	long timeMs;
	boolean pressed;
	float touchX;
	float touchY;

	final private MesonGLSocketClient client;

	TouchEvent(MesonGLSocketClient client, 
									float touchX, float touchY, boolean pressed, long timeMicros)
	{
		this.client = client;
		this.touchX = touchX;
		this.touchY = touchY;
		this.pressed = pressed;
		// Integer division truncates, so 1,500,999 microseconds becomes 1500 ms.
		timeMs = timeMicros / 1000;
	}
	
} // class TouchEvent
