package com.peltadex.android.horizoncalllibrary.feature;

import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import java.io.IOException;

/** An advert: its logo and either a large image or an audio advert (a voicemail, its reference). */
public class AdvertMessage extends DataMessage
{
	private final AdvertPayload advert;
	private final int duration;
	private final String logo;
	private final String largeLogo;

	public AdvertMessage(AdvertPayload advert, String senderExt, TextPayload text, DurationPayload duration, String logo, String largeLogo) throws IOException
	{
		super(senderExt, MessageType.Advert, text.toString());
		this.advert = advert;
		this.duration = duration.getDuration();
		this.logo = logo;
		this.largeLogo = largeLogo;
		reference = null; // no voice file: a tap on it opens the advert, not a player
	}

	public AdvertMessage(AdvertPayload advert, String senderExt, TextPayload text, VoiceMailPayload voicemail, DurationPayload duration, String logo) throws IOException
	{
		this(advert, senderExt, text, duration, logo, "");
		filePath = voicemail.write("ADVERT" + advert.getAdvertId());
		reference = filePath.substring(StoragePaths.getPath(false).length()); // under the storage root, where the gift centre plays it
	}

	public long getAdvertId()
	{
		return advert.getAdvertId();
	}

	public int getCredit()
	{
		return advert.getCredit();
	}

	public int getDuration()
	{
		return duration;
	}

	public String getLogo()
	{
		return logo;
	}

	public String getLargeLogo()
	{
		return largeLogo;
	}

	public String getExpirationDate()
	{
		return DateFormatter.format(advert.getExpiry());
	}
}
