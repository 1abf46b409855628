/*
 * PNG file segment with type byte 4. It is saved in the public DCIM directory under a
 * UTC-timestamped name with the .png extension.
 */
package com.peltadex.android.horizoncall.datamessaging;

import android.os.Environment;

import java.util.Calendar;

public class DataMessageSegmentPNG extends DataMessageSegmentFile
{
	public static final String FilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

	public DataMessageSegmentPNG(byte[] segmentBytes)
	{
		super((byte) 4, segmentBytes, FilePath);
	}

	@Override
	protected String GetFileExtension()
	{
		return ".png";
	}
	
	@Override
	protected String GenerateFileName(String destinationExtension)
	{	    
		Calendar callTime = Calendar.getInstance();
        
        String timestamp = GetTimeStamp(callTime);
        
        // The name is the HOR prefix, a hyphen, the UTC timestamp and .png, and the destination
        // argument plays no part.
        return CAMERA_FILE_NAME + "-" + timestamp  + GetFileExtension();
	}
}
