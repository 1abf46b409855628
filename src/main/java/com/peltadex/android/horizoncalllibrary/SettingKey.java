package com.peltadex.android.horizoncalllibrary;

/**
 * Every stored setting of the library, with the type and value it has until first written. The
 * type is that of the default: Settings2 stores a value under the key's name in that type, so a
 * key keeps one stored form whichever setter wrote it. Keys shared with the app's Preference have
 * the same names and types, and both live in the same preferences file.
 */
public enum SettingKey
{
	//Connection details
	ServerIP(""),
	ServerIPFailover(""),
	BasePort(0),
	NodeID(0L),
	MasterNode(0L),
	AllowFailover(false),
	IsV2(false),

	//User details
	TerminalID(""),
	BillingID(0L),
	UserPIN(0L),
	UserExt(0L),
	TerminalPin1(0L),
	TerminalPin2(0L),
	TerminalPin3(0L),
	DeviceID(0),
	PhoneNumber(0L),
	CountryCode(0),
	AreaCode(0),
	UserCID(0L),
	UserDIDList(""),
	FriendlyName(""),
	SocialStatus(""),
	DocumentNumber(""),
	ContactUserext(""),
	ConversationPassword(""),
	DownloadToken(0),

	//Registration state
	AlreadyConfigured(false),
	HasEnteredDetails(false),
	RegisterInProgress(false),
	RegisterRefreshCompleted(false),
	RegisterWithNoSms(false),
	RegisteredWithForgottenPin(false),
	HasSentFirstTouch(false),
	LicenceCheckSuccessful(false),
	DoNotDisturb(false),
	IsWebClientEnabled(false),
	IsLocalModeMessaging(false),
	CurrentCentralGeDate(0L),
	DayLastBroughtToFront(0),

	//Push notifications
	UsingPushNotifications(false),
	PushNotificationsEnabled(false),
	PushNotificationToken(""),
	PushNotificationTokenSent(false),

	//GPS details
	GPSLatitude(0f),
	GPSLongitude(0f),
	GPSProvider(0),
	GPSAccuracy(0f),
	GPSBearing(0f),
	GPSSpeed(0f),
	GPSAltitude(0f),
	EnableTracking(false),
	TrackingAllowed(false),
	TrackingUpdateInterval(0),
	RestrictedGPSZones(""),

	//Call quality and audio
	CallQuality(0),
	AudioProfile(0),
	EchoCancel(false),
	EchoTailLength(800),
	EchoDelayBufferSize(24),
	DtxSkip(0),
	DropNPacket(0),
	ForceUnmutedMic(false),
	RejoinPause(2),
	RingingTimeout(30),
	Quality_Switch_Threshold(10),
	AllowAutomaticQualitySwitching(false),
	EnableAutomaticQualitySwitching(false),
	EnableAutomaticQualitySwitchingSet(false),
	AllowCallRejoining(false),
	IsRecording(false),
	RecordingEnabled(false),
	RealTimeVoicemail(false),
	ChosenCustomProgressMedia(""),

	//Messaging
	CaptureSMS(false),
	CaptureSMSSet(false),
	ShowMessagePreview(false),
	ShowMessagePreviewSet(false),
	SendTypingAndSeen(false),
	SendTypingAndSeenSet(false),
	ShareOnlineStatus(false),
	ShareOnlineStatusSet(false),
	HideKeyboardOnSendMessage(false),
	SendReceivedDelta(60000),
	MaxUploadMessageBytes(512 * 1024),
	VideoRecordingTimeLimit(30),
	GiphyAdultMode(false),
	IsContactDbAvailable(false),
	IsRebuildingDb(false),
	AllowedUploadContacts(false),
	AllowedUploadContactsSet(false),
	AllowedUploadContactsPostAcivationSet(false),

	//Features the account allows; none is allowed until the server says so
	AllowCallTransfer(false),
	AllowCallTransferLine(false),
	AllowClientJoinConference(false),
	ConferencingEnabled(false),
	AllowCustomProgressMedia(false),
	AllowHighBandwidthContent(false),
	AllowHighBandWidthContentOnMobileData(false),
	AllowMidCallSecurity(false),
	AllowSecureCalls(false),
	AllowSecureMessaging(false),
	AllowSelfDestructMessaging(false),
	AllowVideoCalls(false),
	AllowVoicemailBoxFeature(false),
	VoicemailBoxFeatureEnabled(false),
	InvitesAllowed(false),
	MemberGetMemberEnabled(false),
	VirtualSIM(false),
	GatherStatistics(false),

	//Credit, top-up and purchases
	UsesGlobalPhoneCredit(false),
	MustTopUpBeforeUsing(true),
	MinimumCreditBalance(0),
	GiftCreditBalance(""),
	GiftCreditExpiryDate(""),
	MainCreditExpiryDate(""),
	SMSBundleRemaining(""),
	SMSBundleExpiryDate(""),
	BannedSmsNumbers(""),
	ShowBundles(false),
	AllowCustomerTopUp(false),
	AllowCashUTopUp(false),
	AllowEcoCashTopUp(false),
	AllowVoucherTopUp(false),
	AllowInAppPurchases(false),
	CashuProducts(""),
	EcoCashProducts(""),
	GoogleItemIDs(""),
	HasPendingGooglePurchases(false),
	HasUnconsumedPurchases(false),

	//Adverts and sponsors
	ShowGoogleAds(false),
	ShowSponsorOffers(false),
	SupressDisplayOfSponsoredCalls(false),
	HasUnseenGifts(false),

	//Tutorials
	HasSeenWelcomeScreen(false),
	HasSeenMainTutorial(false),
	HasSeenGiftCentreTutorial(false),
	HasSeenSecureMessagingTutorial(false);

	final Object defaultValue;

	SettingKey(Object defaultValue)
	{
		this.defaultValue = defaultValue;
	}
}
