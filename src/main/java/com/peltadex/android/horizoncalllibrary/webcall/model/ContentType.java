package com.peltadex.android.horizoncalllibrary.webcall.model;

/**
 * What a message holds. The ordinals are the message type codes the Messages table keeps in its
 * Type column (Text 0 to Mp4 5); other codes have no content type here.
 */
public enum ContentType {
	Text,
	VoiceMail,
	Sms,
	Jpeg,
	Png,
	Mp4
}
