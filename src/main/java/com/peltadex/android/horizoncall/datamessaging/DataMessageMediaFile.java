/*
 * Base for image and video messages whose files are written into the public DCIM directory. The
 * type byte is copied from the segment that produced the file.
 */
package com.peltadex.android.horizoncall.datamessaging;

import android.os.Environment;

import java.io.IOException;

public abstract class DataMessageMediaFile extends DataFileMessage
{
    private final String MediaFilePath = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DCIM).getAbsolutePath();

    private final byte type;

    public DataMessageMediaFile(String extension, DataMessageSegmentFile mediaSegment) throws IOException
    {
        super(extension, mediaSegment);
        type = mediaSegment.GetType();
    }

    @Override
    public String GetPath()
    {
        // path holds only the file name, so the DCIM directory is joined in front with a slash.
        return MediaFilePath + "/" + path;
    }

    @Override
    public byte GetType()
    {
        return type;
    }
}
