package com.peltadex.android.horizoncalllibrary.network;

/**
 * Whether the node may turn the call into an advert-sponsored one, and back into a paid one
 * (the "TRANSMUTE TO ADVERT" and "TRANSMUTE TO CASH" reply lines).
 */
public class TransmutationOptions
{
	public final boolean toAdvert;
	public final boolean toCash;

	public TransmutationOptions(boolean toAdvert, boolean toCash)
	{
		this.toAdvert = toAdvert;
		this.toCash = toCash;
	}
}
