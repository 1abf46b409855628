package com.peltadex.android.horizoncalllibrary.feature;

import java.io.IOException;

/** A user's profile: their picture (already stored) and status text for the conversation. */
public class MetaDataMessage extends DataMessage
{
	private final MetaDataPayload profile;

	public MetaDataMessage(String senderExt, MetaDataPayload profile, String profilePicture) throws IOException
	{
		super(senderExt, MessageType.MetaData, profile.getStatus());
		this.profile = profile;
		filePath = profilePicture;
	}

	@Override
	public String getStatus()
	{
		return profile.getStatus();
	}
}
