/*
 * Segment with type byte 19 holding a location. The payload is little-endian floats for x and y,
 * an integer zoom, then a description string prefixed with its length.
 */
package com.peltadex.android.horizoncall.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentGPSCoords extends DataMessageSegment
{
    protected float gpsX;
    protected float gpsY;
    protected float zoom;
    protected String description;
    protected int descriptionLength;

    public DataMessageSegmentGPSCoords(byte[] segmentBytes)
    {
        super((byte) 19, segmentBytes);
    }

    @Override
    protected void HandleBytes(byte[] dataBytes)
    {
        ByteBuffer buffer = ByteBuffer.wrap(dataBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        gpsX = buffer.getFloat();
        gpsY = buffer.getFloat();
        // Zoom is read as a 32-bit integer and widened to float, so 12 becomes 12.0.
        zoom = buffer.getInt();
        descriptionLength = buffer.getInt();
        byte [] descriptionBytes = new byte[descriptionLength];
        // Reads exactly descriptionLength bytes. A length larger than what remains throws
        // BufferUnderflowException, and a negative one fails when the array is created.
        buffer.get(descriptionBytes, 0, descriptionLength);
        description = new String(descriptionBytes);
    }

    @Override
    public String toString()
    {
        return String.valueOf(gpsX + ";" + gpsY + ";" + zoom);
    }
    
    public float getGpsX()
    {
        return gpsX;
    }

    public float getGpsY()
    {
        return gpsY;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public float getZoom()
    {
        return zoom;
    }
}
