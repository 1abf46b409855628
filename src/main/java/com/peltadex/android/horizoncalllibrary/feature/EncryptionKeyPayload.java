package com.peltadex.android.horizoncalllibrary.feature;

/** A secure chat key announcement: int key version, then the key's text. */
public class EncryptionKeyPayload extends Payload
{
	public EncryptionKeyPayload(byte[] data)
	{
		super(data);
	}

	public int getKeyVersion()
	{
		return buffer().getInt();
	}

	public String getKey()
	{
		return text(4);
	}
}
