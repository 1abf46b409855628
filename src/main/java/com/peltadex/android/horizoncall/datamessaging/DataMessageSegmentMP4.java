/*
 * MP4 file segment with type byte 5. It is saved in the public DCIM directory under a
 * UTC-timestamped name with the .mp4 extension.
 */
package com.peltadex.android.horizoncall.datamessaging;

import android.os.Environment;

import java.util.Calendar;

public class DataMessageSegmentMP4 extends DataMessageSegmentFile
{
    public static final String FilePath = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DCIM).getAbsolutePath();

    public DataMessageSegmentMP4(byte[] segmentBytes)
    {
        super((byte) 5, segmentBytes, FilePath);
    }

    @Override
    protected String GetFileExtension()
    {
        return ".mp4";
    }

    @Override
    protected String GenerateFileName(String destinationExtension)
    {
        Calendar callTime = Calendar.getInstance();

        String timestamp = GetTimeStamp(callTime);

        // The name is the HOR prefix, a hyphen, the UTC timestamp and .mp4, and the destination
        // argument plays no part.
        return CAMERA_FILE_NAME + "-" + timestamp + GetFileExtension();
    }
}
