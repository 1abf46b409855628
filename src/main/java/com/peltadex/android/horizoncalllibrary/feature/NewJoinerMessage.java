package com.peltadex.android.horizoncalllibrary.feature;

/** A contact joined the app. */
public class NewJoinerMessage extends DataMessage
{
	private final long userExt;

	public NewJoinerMessage(String senderExt, NewJoinerPayload joiner, long userExt)
	{
		super(senderExt, MessageType.NewJoiner, String.valueOf(userExt));
		this.userExt = userExt;
	}

	public long getUserExt()
	{
		return userExt;
	}
}
