/*
 * Voicemail segment that writes its audio bytes into fileDir under a generated name and hands back
 * that name. Names join a timestamp, the conversation extension, the current user's extension and
 * optionally a duration, and end in .spx.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.FileSystem;

import java.io.IOException;
import java.util.Calendar;

public class DataMessageSegmentVoicemail extends DataMessageSegmentFile{

	protected static final String FileExtension = ".spx";

	public DataMessageSegmentVoicemail(byte[] data, String filepath) {
		super((byte) 1, data, filepath);
	}
	
	/**
	 * Returns only the filename, not the directory; an IOException from the write reaches the
	 * caller.
	 */
	public String WriteFile(String conversationExt, int duration) throws IOException{
		String filename = GenerateFileName(conversationExt, duration);
		FileSystem.WriteBytesToFile(fileDir,filename, fileData);
		return filename;
	}
	
	@Override
	protected String GenerateFileName(String conversationExt){
		Calendar calendar = Calendar.getInstance();
		String timeStamp = GetTimeStamp(calendar);
		
		// Example: timestamp T, conversation 200 and user 100 give T_200_100.spx.
		String filename = timeStamp + "_" + conversationExt + "_" + ServerHub.userInfo.GetUserExt() + GetFileExtension();
		return filename;
	}

	public String GenerateFileName(String conversationExt, int duration){
		Calendar calendar = Calendar.getInstance();
		String timeStamp = GetTimeStamp(calendar);
		
		// Example: timestamp T, conversation 200, user 100 and duration 12 give T_200_100_12.spx.
		String filename = timeStamp + "_" + conversationExt + "_" + ServerHub.userInfo.GetUserExt() + "_" + duration + GetFileExtension();
		return filename;
	}
	
	@Override 
	public String GetFileExtension(){
		return DataMessageSegmentVoicemail.FileExtension;
	}
	
}
