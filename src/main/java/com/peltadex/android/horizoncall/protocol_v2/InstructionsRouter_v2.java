/*
 * Instruction codes for router messages, sent as the command or instruction value in the v2
 * requests.
 */
package com.peltadex.android.horizoncall.protocol_v2;

public class InstructionsRouter_v2 
{
	public static final byte OK              = 0; 
	public static final byte Register        = 1;
	public static final byte RegisterRefresh = 2;
	public static final byte PutSMS          = 3;
	
	public static final byte KeepOpen        = 13; 
}
