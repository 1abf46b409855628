/*
 * Parses an advert payload as little-endian ID (8 bytes), credit (4 bytes) and a .NET tick count
 * (8 bytes). It exposes these values and turns the ticks into a GMT date string on request.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class DataMessageSegmentAdvert extends DataMessageSegment
{
    protected long advertID;
    protected int credit;
    protected long dotNetTicks;

    public DataMessageSegmentAdvert(byte[] segmentBytes)
    {
        // Type byte 20 is fixed here, and the array passed in is treated as the payload alone,
        // without a type or size header.
        super((byte) 20, segmentBytes);
    }

    @Override
    protected void HandleBytes(byte[] segmentBytes)
    {
        ByteBuffer buffer = ByteBuffer.wrap(segmentBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        advertID = buffer.getLong();
        credit = buffer.getInt();
        // A payload shorter than 20 bytes makes one of these reads throw BufferUnderflowException.
        dotNetTicks = buffer.getLong();
    }

    @Override
    public String toString()
    {
        return String.valueOf(advertID);
    }

    public long GetID()
    {
        return advertID;
    }

    public int GetCredit()
    {
        return credit;
    }

    public String GetExpirationDate()
    {
        return ExpiryDate();
    }

    /**
     * Recomputed on every call from the stored ticks, with no cached result.
     */
    public String ExpiryDate()
    {
        // Convert Microsoft DotNet ticks to java date ticks;
        Calendar javaCal = ServerHub.ConvertDotNetToJavaDate(dotNetTicks);

        // Convert date/time to string
        String expiredDate = Convert.GetGMTString(javaCal);

        return expiredDate;
    }
}
