package com.peltadex.android.horizoncalllibrary.feature;

import java.nio.ByteBuffer;

/** A location: float x, float y, int zoom, int description length, the description (as the app's DataMessageSegmentGPSCoords). */
public class GpsPayload extends Payload
{
	public GpsPayload(byte[] data)
	{
		super(data);
	}

	public float getX()
	{
		return buffer().getFloat(0);
	}

	public float getY()
	{
		return buffer().getFloat(4);
	}

	public int getZoom()
	{
		return buffer().getInt(8);
	}

	public String getDescription()
	{
		ByteBuffer buffer = buffer();
		int length = buffer.getInt(12);
		return new String(data, 16, Math.min(length, data.length - 16), UTF8);
	}

	@Override
	public String toString()
	{
		return getX() + ";" + getY() + ";" + getZoom();
	}
}
