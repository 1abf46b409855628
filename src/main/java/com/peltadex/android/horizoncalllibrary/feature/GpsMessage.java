package com.peltadex.android.horizoncalllibrary.feature;

/** A location: shown as its description, filed with "x;y;zoom". */
public class GpsMessage extends DataMessage
{
	public GpsMessage(String senderExt, GpsPayload location)
	{
		super(senderExt, MessageType.GpsCoords, location.getDescription());
		reference = location.toString();
	}
}
