package com.peltadex.android.horizoncalllibrary.feature;

import com.peltadex.android.horizoncalllibrary.ResponseReader.EncryptionKeyManager;
import com.peltadex.android.horizoncalllibrary.Session;

/** Decrypts a secure message's segments with the conversation's key (AES, as EncryptionKeyManager). */
public class Decryptor
{
	private static final String TAG = Decryptor.class.getName();

	private final String conversation;
	private final byte[] data;

	public Decryptor(String conversation, byte[] data)
	{
		this.conversation = conversation;
		this.data = data;
	}

	/** The decrypted bytes; null when there is no key for the conversation or it does not fit. */
	public byte[] decrypt()
	{
		String key = Session.getSecureKey(conversation);
		if (key == null)
			return null;
		try
		{
			return EncryptionKeyManager.decrypt(data, key.getBytes("UTF8"));
		}
		catch (Exception e)
		{
			Session.logError(TAG, "Cannot decrypt a message from " + conversation, e);
			return null;
		}
	}
}
