/*
 * Location message wrapping a parsed GPS segment, with the segment's description used as display
 * text.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.messaging.MessageType;

public class DataMessageGpsCoords extends DataMessage
{
    protected DataMessageSegmentGPSCoords gpsSegment;

    public DataMessageGpsCoords(String extension, DataMessageSegmentGPSCoords gpsSegment)
    {
        super(extension);
        this.gpsSegment = gpsSegment;
    }

    @Override
    public String toString()
    {
        return gpsSegment.getDescription();
    }

    @Override
    public String GetPath()
    {
        // Not a file path: it returns the segment's x;y;zoom string, for example 1.5;2.25;10.0.
        return gpsSegment.toString();
    }

    @Override
    public byte GetType()
    {
        return MessageType.GPS_COORDS;
    }
}
