package com.peltadex.android.horizoncalllibrary.feature;

/** Credit another user sent: an int of hundredths of a unit. */
public class CreditTransferPayload extends Payload
{
	public CreditTransferPayload(byte[] data)
	{
		super(data);
	}

	public int getAmount()
	{
		return buffer().getInt();
	}
}
