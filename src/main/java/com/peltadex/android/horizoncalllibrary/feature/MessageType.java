package com.peltadex.android.horizoncalllibrary.feature;

/**
 * One code for each kind of thing a message or a node request carries. Segment types keep the
 * codes of the app's messaging.MessageType (0 to 20, Unknown 127) and the newer ones follow from
 * 21; node instructions keep the codes of the app's protocol Instructions* classes where the names
 * match, the rest follow the terminal instructions the registration socket receives (60 admin,
 * 69 conference join, 71 transfer). Segment and instruction codes are read in different places,
 * so the two groups may share numbers.
 */
public enum MessageType
{
	// Message segments
	Text(0),
	VoiceMail(1),
	Sms(2),
	Jpeg(3),
	Png(4),
	Mp4(5),
	From(6),
	Duration(7),
	FileName(8),
	Binary(9),
	CreditUpdate(10),
	CreditTransfer(12),
	Receipt(17),
	GroupManagement(14),
	GpsCoords(19),
	Advert(20),
	EmailTo(21),
	EmailFrom(22),
	EmailSubject(23),
	Encrypted(24),
	EncryptionKey(25),
	Giphy(26),
	GroupDetails(27),
	MetaData(28),
	Mp3(29),
	NewItem(30),
	NewJoiner(31),
	ProgressMedia(32),
	RecallMessage(33),
	Screenshot(34),
	Sticker(35),
	TimeToLive(36),
	TypingOrSeen(37),
	VoiceMailGreeting(38),
	Initialisation(39),
	Unknown(127),

	// Node instructions
	Register(1),
	PutSms(3),
	GetDataMessage(5),
	Route(11),
	PutDataMessage(21),
	Admin(60),
	ClientJoinConferencePhone(69),
	ClientJoinConferenceLine(70),
	Transfer(71),
	SecureChat(72),
	Surf(73);

	private final byte code;

	MessageType(int code)
	{
		this.code = (byte) code;
	}

	public byte getCode()
	{
		return code;
	}
}
