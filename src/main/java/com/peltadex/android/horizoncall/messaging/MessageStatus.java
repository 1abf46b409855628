/*
 * Integer codes for a message's playback, recording and sending states, numbered 0 to 6, with NONE
 * set apart at 255.
 */
package com.peltadex.android.horizoncall.messaging;

public class MessageStatus {

	public static final int PLAY = 0;
	public static final int PAUSED = 1;
	public static final int RECORD = 2;
	public static final int RECORDING = 3;
	public static final int SEND = 4;
	public static final int SENDING = 5;
	public static final int PENDING = 6;
	public static final int NONE = 255;

}
