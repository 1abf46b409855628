/*
 * Voicemail message that writes its segment's audio while being constructed and keeps what the
 * write returns as path. Its type is VOICEMAIL, and its display text is the voicemail label in
 * square brackets.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.support.Convert;

import java.io.IOException;

public class DataMessageVoicemail extends DataFileMessage{
	
	/**
	 * Stays 0 when the message is built without a duration segment.
	 */
	private int duration = 0;
	
	public DataMessageVoicemail(String destinationExt, DataMessageSegmentVoicemail voicemail) throws IOException{
		super(destinationExt);
		// Writes through WriteFileExternal, so the filename carries no duration.
		path = voicemail.WriteFileExternal(destinationExt);
	}
		
	public DataMessageVoicemail(String destinationExt, DataMessageSegmentVoicemail voicemail, DataMessageSegmentDuration durationSegment) throws IOException{
		super(destinationExt);
		duration = durationSegment.GetDuration();
		// With a duration of 12 the name ends in _12.spx; path holds the bare filename that
		// WriteFile returns.
		path = voicemail.WriteFile(destinationExt, duration);
	}
	
	public String toString(){
		return Convert.EncloseInSquareBrackets(AppStrings.Text_Voicemail);
	}

	@Override
	public byte GetType() {
		return MessageType.VOICEMAIL;
	}
	
	public int GetDuration() {
		return duration;
	}
}
