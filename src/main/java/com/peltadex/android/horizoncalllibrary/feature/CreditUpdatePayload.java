package com.peltadex.android.horizoncalllibrary.feature;

/** The account's new credit balance: an int (as the app's DataMessageSegmentCreditUpdate). */
public class CreditUpdatePayload extends Payload
{
	public CreditUpdatePayload(byte[] data)
	{
		super(data);
	}

	public int getCreditBalance()
	{
		return buffer().getInt();
	}
}
