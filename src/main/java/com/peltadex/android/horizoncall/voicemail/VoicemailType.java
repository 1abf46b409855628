/*
 * Lists voicemail states, each constant carrying a fixed display label that getText returns.
 */
package com.peltadex.android.horizoncall.voicemail;

public enum VoicemailType
{
	OUTBOUND("Outbound"),
	INBOUND("Inbound"),
	RECORD("Record"),
	RECORDING("Recording"),
	PLAY("Play"),
	PAUSED("Paused"),
	SEND("Send");
	
	private String name;
	
	VoicemailType(String name) 
	{
		this.name = name;
	}
	
	public String getText()
	{
		return this.name;
	}

}
