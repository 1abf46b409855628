/*
 * Segment with type byte 7 holding one little-endian 32-bit duration, which toString returns as
 * decimal text.
 */
package com.peltadex.android.horizoncall.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentDuration extends DataMessageSegment
{
    private int duration;

    public DataMessageSegmentDuration(byte[] segmentBytes)
    {
        super((byte) 7, segmentBytes);
    }

    @Override
    protected void HandleBytes(byte[] dataBytes)
    {
        ByteBuffer buffer = ByteBuffer.wrap(dataBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 01 00 00 00 read little-endian give 1; fewer than four bytes throw
        // BufferUnderflowException.
        duration = buffer.getInt();
    }

    @Override
    public String toString()
    {
        return String.valueOf(duration);
    }

    public int GetDuration()
    {
        return duration;
    }
}
