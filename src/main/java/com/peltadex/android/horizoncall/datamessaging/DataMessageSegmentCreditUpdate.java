/*
 * Segment with type byte 10 whose payload is a single little-endian 32-bit credit balance.
 */
package com.peltadex.android.horizoncall.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentCreditUpdate extends DataMessageSegment
{
    private int creditBalance;

    public DataMessageSegmentCreditUpdate(byte[] segmentBytes)
    {
        super((byte) 10, segmentBytes);
    }

    @Override
    protected void HandleBytes(byte[] dataBytes)
    {
        ByteBuffer buffer = ByteBuffer.wrap(dataBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Only the first four bytes are read, so extra bytes are ignored, and fewer than four
        // throw BufferUnderflowException.
        creditBalance = buffer.getInt();
    }

    @Override
    public String toString()
    {
        return String.valueOf(creditBalance);
    }

    public int GetCreditBalance()
    {
        return creditBalance;
    }
}
