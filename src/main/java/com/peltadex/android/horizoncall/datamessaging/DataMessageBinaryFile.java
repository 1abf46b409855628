/*
 * File message for arbitrary binary attachments. It is shown as a bracketed file label, and its
 * path points into the public Downloads directory.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.support.Convert;

import java.io.IOException;

public class DataMessageBinaryFile extends DataFileMessage
{
    public DataMessageBinaryFile(String extension, DataMessageSegmentFile fileSegment) throws IOException
    {
        super(extension, fileSegment);
    }

    public DataMessageBinaryFile(String extension)
    {
        super(extension);
    }

    @Override
    public String toString()
    {
        return Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE);
    }

    @Override
    public String GetPath()
    {
        // super.GetPath gives only the written file name, so the Downloads directory is prefixed
        // here; with the extension-only constructor path is null, and the result ends in the text
        // null.
        return DataMessageSegmentBinary.DownloadPath + "/" + super.GetPath();
    }

    @Override
    public byte GetType()
    {
        return MessageType.BINARY;
    }
}
