/*
 * Records a list position and a voicemail type, and fixes a display message from that type once,
 * at construction, through a switch in GetMessage.
 */
package com.peltadex.android.horizoncall.voicemail;

public class VoicemailStatus
{
	public static final String Prefix_Unplayed = "unpl";
	
	public int position;
	
	public VoicemailType type;
	
	public String message;
	
	public VoicemailStatus(int position, VoicemailType type)
	{		
		this.position = position;
		this.type = type;
		
		// The message is set only here, so assigning type later leaves the old text in place; a
		// null type makes the switch throw NullPointerException.
		this.message = GetMessage();
	}
	
	private String GetMessage()
	{
		String msg = "";
		
		switch(type)
		{
			case OUTBOUND:
				msg = "Sending...";
				break;
			case INBOUND:
				msg = "";
				break;
			case RECORD:
				msg = "";
				break;
			case RECORDING:
				msg = "Recording...";
				break;
			case PLAY:
				msg = "";
				break;
			case PAUSED:
				msg = "Playing...";
				break;
			case SEND:
				msg = "";
				break;		
		}
		
		return msg;
	}
}
