/*
 * JPEG file segment with type byte 3. It is saved in the public DCIM directory under a
 * UTC-timestamped name with the .jpg extension.
 */
package com.peltadex.android.horizoncall.datamessaging;

import android.os.Environment;

import java.util.Calendar;

public class DataMessageSegmentJPEG extends DataMessageSegmentFile
{
    public static final String FilePath = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DCIM).getAbsolutePath();

    public DataMessageSegmentJPEG(byte[] segmentBytes)
    {
        super((byte) 3, segmentBytes, FilePath);
    }

    @Override
    protected String GetFileExtension()
    {
        return ".jpg";
    }

    @Override
    protected String GenerateFileName(String destinationExtension)
    {
        Calendar callTime = Calendar.getInstance();

        String timestamp = GetTimeStamp(callTime);

        // The name is the HOR prefix, a hyphen, the UTC timestamp and .jpg, and the destination
        // argument plays no part.
        return CAMERA_FILE_NAME + "-" + timestamp + GetFileExtension();
    }
}
