package com.peltadex.android.horizoncall.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class DataMessageSegment
{
    protected final byte type;
    protected final int size;

    protected final int SEG_TYPE_DATA_LENGTH = 1;
    protected final int SEG_SIZE_DATA_LENGTH = 4;

    // Construction when the segment is read from an input stream
    protected DataMessageSegment(byte[] segmentBytes)
    {
        ByteBuffer buffer = ByteBuffer.wrap(segmentBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        type = buffer.get();
        size = buffer.getInt();
        byte[] dataBytes = new byte[size];
        buffer.get(dataBytes);      // Get the rest of the data bytes

        HandleBytes(dataBytes);
    }

    // Construction when the segment is composed of data from client
    protected DataMessageSegment(byte type, byte[] dataBytes)
    {
        this.type = type;
        size = dataBytes.length;
        HandleBytes(dataBytes);
    }

    protected byte GetType()
    {
        return type;
    }

    protected abstract void HandleBytes(byte[] segmentBytes);

    @Override
    public abstract String toString();
}
