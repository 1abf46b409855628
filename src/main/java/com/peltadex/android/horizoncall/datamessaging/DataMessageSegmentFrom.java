/*
 * Segment with type byte 6 whose entire payload becomes the sender string, decoded with the
 * platform's default charset.
 */
package com.peltadex.android.horizoncall.datamessaging;

public class DataMessageSegmentFrom extends DataMessageSegment
{
    protected String value;

    public DataMessageSegmentFrom(byte[] segmentBytes)
    {
        super((byte) 6, segmentBytes);
    }

    @Override
    protected void HandleBytes(byte[] segmentBytes)
    {
        value = new String(segmentBytes);
    }

    @Override
    public String toString()
    {
        return value;
    }
}
