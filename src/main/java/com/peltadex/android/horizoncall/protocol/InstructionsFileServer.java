/*
 * Instruction numbers for file-server requests, 0 to 8; MAX equals the last value, GetDmSizeAndDm.
 */
package com.peltadex.android.horizoncall.protocol;

public class InstructionsFileServer
{
	public static final int PutCDR			= 0;
	public static final int GetVoiceMail	= 1;
	public static final int PutVoiceMail	= 2;
	public static final int GetSoftware		= 3;
	public static final int GetTextMessage	= 4;
	public static final int GetDataMessage	= 5;
	public static final int PutCDR_			= 6;
	public static final int PutAlertCDR		= 7;
	public static final int GetDmSizeAndDm	= 8;
	
	public static final int MAX				= 8;
}
