/*
 * Segment with type byte 8 whose entire payload is decoded as a file name using the platform's
 * default charset.
 */
package com.peltadex.android.horizoncall.datamessaging;

public class DataMessageSegmentFilename extends DataMessageSegment
{
    protected String filename;

    public DataMessageSegmentFilename(byte[] segmentBytes)
    {
        super((byte) 8, segmentBytes);
    }

    @Override
    protected void HandleBytes(byte[] segmentBytes)
    {
        filename = new String(segmentBytes);
    }

    @Override
    public String toString()
    {
        return filename;
    }
}
