/*
 * Base for messages whose payload is stored as a file. The segment constructor writes the
 * segment's bytes and keeps only the returned file name in path. Subclasses add the directory.
 */
package com.peltadex.android.horizoncall.datamessaging;

import java.io.IOException;

public abstract class DataFileMessage extends DataMessage
{
    // Name of the file written by the segment
    protected String path;


    protected DataFileMessage(String extension, DataMessageSegmentFile mediaSegment) throws IOException
    {
        super(extension);

        path = mediaSegment.WriteFileExternal(extension);
    }


    protected DataFileMessage(String extension)
    {
        super(extension);
    }


    @Override
    public String GetPath()
    {
        return path;
    }
}
