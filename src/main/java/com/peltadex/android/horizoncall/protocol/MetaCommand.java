/*
 * One-value codes: 0x00 to 0x09 are quality levels 0 to 9, and 0x0A to 0x15 are DTMF keys 0 to 9,
 * star and hash, so digit d is 0x0A + d (7 gives 0x11). StandBy, OutOfCredit and Stop take 0xFD to
 * 0xFF at the top of the byte range.
 */
package com.peltadex.android.horizoncall.protocol;

public class MetaCommand
{
	public static int Quality_0 = 0x00;
	public static int Quality_1 = 0x01;
	public static int Quality_2 = 0x02;
	public static int Quality_3 = 0x03;
	public static int Quality_4 = 0x04;
	public static int Quality_5 = 0x05;
	public static int Quality_6 = 0x06;
	public static int Quality_7 = 0x07;
	public static int Quality_8 = 0x08;
	public static int Quality_9 = 0x09;
	
	public static int DTMF_0 = 0x0A;
	public static int DTMF_1 = 0x0B;
	public static int DTMF_2 = 0x0C;
	public static int DTMF_3 = 0x0D;
	public static int DTMF_4 = 0x0E;
	public static int DTMF_5 = 0x0F;
	public static int DTMF_6 = 0x10;
	public static int DTMF_7 = 0x11;
	public static int DTMF_8 = 0x12;
	public static int DTMF_9 = 0x13;
	public static int DTMF_STAR = 0x14;
	public static int DTMF_HASH = 0x15;
	
	public static int StandBy = 0xFD;
	public static int OutOfCredit = 0xFE;
	public static int Stop = 0xFF;
}
