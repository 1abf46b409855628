package com.peltadex.android.horizoncalllibrary.feature;

/** A voicemail (Speex) kept in the given folder. */
public class VoiceMailPayload extends MediaPayload
{
	public VoiceMailPayload(byte[] data, String directory, boolean isLocal)
	{
		super(data, directory, ".spx", isLocal);
	}
}
