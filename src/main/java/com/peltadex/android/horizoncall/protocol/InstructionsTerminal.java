/*
 * Byte instruction codes for terminals, with gaps between some values. MAX (0x3D) is one above
 * AdminCommand, and Security (0x40) is a flag bit; 0x3C + 0x40 = 0x7C still fits a signed byte.
 */
package com.peltadex.android.horizoncall.protocol;

public class InstructionsTerminal
{
	public static final byte ClientRouting				= 0x00;
	public static final byte PhoneServerRouting			= 0x01;
	public static final byte LineServerRouting			= 0x02;
	public static final byte ClientCalling				= 0x03;
	public static final byte Ringing					= 0x04;
	public static final byte PushVoicemail				= 0x05;
	public static final byte PushTextMessage			= 0x07;
	public static final byte PushData					= 0x08;
	public static final byte LocalVoipServerPhoneRouting= 0x09;
	public static final byte ClientRoutingLine			= 0x0C;
	public static final byte ReversePing				= 0x12;
	public static final byte AdminCommand				= 0x3C;
	
	public static final byte MAX						= 0x3D;
	
	public static final byte Security					= 0x40;
}
