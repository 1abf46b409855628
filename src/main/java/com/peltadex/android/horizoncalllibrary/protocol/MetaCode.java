package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * First byte of a meta packet on the call's media leg (as the app's MetaCommand): 0 to 9 ask for
 * a quality level, control codes (DTMF digits) follow from 0x0A, and the top values are call
 * events.
 */
public class MetaCode
{
	public static final int QUALITY_LOW = 0;
	public static final int QUALITY_MEDIUM = 1;
	public static final int QUALITY_HIGH = 2;
	public static final int QUALITY_HIGHEST = 3;
	public static final int QUALITY_LIMIT = 0x09;

	public static final int CONTROL_CODE_BASE = 0x0A;
	public static final int RESERVED_LIMIT = 0xF8;

	/** Followed by packets sent, packets received, a timeframe byte, the number sent and keep-alives sent. */
	public static final int CONTROL_STATS = 0xF9;
	public static final int VIDEO_SUPPORTED = 0xFA;
	public static final int START_COUNTING = 0xFB;
	public static final int BUSY = 0xFC;
	public static final int STAND_BY = 0xFD;
	public static final int OUT_OF_CREDIT = 0xFE;
	/** Followed by the conference id the call moves to, the call's time and its units. */
	public static final int HANG_UP = 0xFF;
}
