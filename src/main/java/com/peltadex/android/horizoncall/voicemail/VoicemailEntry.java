package com.peltadex.android.horizoncall.voicemail;

import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import java.io.RandomAccessFile;

public class VoicemailEntry
{
	/**
	 * Marker found in the file names of anonymous voicemails.
	 */
	public final static String Anonymous_File_Entry = "_00_";
	
	private String filename;
	
	private String date;
	
	private String from;
	
	private String to;
	
	private int duration;

	private VoicemailType type;

	private byte[] data;
	
	/**
	 * With fewer than three underscore parts, date, from and to stay null; without a valid fourth
	 * part duration stays 0.
	 */
	public VoicemailEntry(String filename, VoicemailType type)
	{
		if(filename == null)
			throw new IllegalArgumentException("File name cannot be null");
		
		this.filename = filename;
		
		// Example: "unplD_12_34_30.spx" gives date "D", from "12", to "34" (inbound; outbound the other way), duration 30.
		String[] info = filename.replace(".spx", "").split("_");
		
		this.type = type;
		
		//file names are formatted like this: [unpl]<date>_<other party>_<own ext>_<duration>.spx,
		//so the other party is the sender of an inbound voicemail and the recipient of an outbound one
		if(info.length>2)
		{
			// Only the first part loses the unplayed prefix.
			this.date = info[0].replace(Prefix_Unplayed, "");
			this.from = info[type == VoicemailType.OUTBOUND ? 2 : 1];
			this.to = info[type == VoicemailType.OUTBOUND ? 1 : 2];
		}
		if(info.length>3)
		{
			String stringDuration = info[3];
			try
			{
				duration = Integer.parseInt(stringDuration);
			}
			catch(Exception ex)
			{
				Session.logMessage("VoicemaliEntry", "Voicemail duration in filename was not an integer",ex);
			}
		}
	}
	
	/**
	 * Checks the whole file name, so the marker can match in any position.
	 */
	public boolean IsAnonymousVoicemail()
	{
		return this.filename.contains(Anonymous_File_Entry);
	}
	
	public final VoicemailType getType()
	{
		return type;
	}
	 
	
	public final String getFilename()
	{
		return filename;
	}
	
	public final String getDate()
	{
		return date;
	}
	
	public final String getFrom()
	{
		return from;
	}
	
	public final String getTo()
	{
		return to;
	}
	
	public final int getDuration()
	{
		return duration;
	}

	/**
	 * Reads the voicemail file (the Speex data the player decodes), named under the library's
	 * storage root as an advert's Reference, into the entry and returns it; null when it cannot be read.
	 */
	public byte[] load()
	{
		try
		{
			RandomAccessFile file = new RandomAccessFile(StoragePaths.getPath(false) + filename, "r");
			try
			{
				data = new byte[(int) file.length()];
				file.readFully(data);
			}
			finally
			{
				file.close();
			}
		}
		catch(Exception ex)
		{
			data = null;
			Session.logMessage("VoicemaliEntry", "Voicemail file could not be read", ex);
		}
		return data;
	}
	protected final static String Prefix_Unplayed = "unpl";
	/**
	 * Positions of each field in the underscore-split name, matching the indexes read in the
	 * constructor.
	 */
	protected final static byte FILE_NAME_PART_DATE = 0;
	protected final static byte FILE_NAME_PART_FROM = 1;
	protected final static byte FILE_NAME_PART_TO = 2;
	protected final static byte FILE_NAME_PART_DURATION = 3;
}
