/*
 * Lists the keys of the stored user settings; Preferences uses each constant's name as its key, so
 * renaming a constant loses the value saved under the old name.
 */
package com.peltadex.android.horizoncall;

public enum Preference
{
	FirstRun,
	
	//Connection Details
	ServerIP,

	//User Details
	TerminalID,
	BillingID,
	UserPIN,
	
	UserExt,
	
	TerminalPin1,
	TerminalPin2,
	TerminalPin3,
	
	//GPS details
	GPSLatitude,
	GPSLongitude,
	/**
	 * Written by CallManager.UpdateLocation as a code from -1 to 4 naming the provider of the last
	 * fix.
	 */
	GPSProvider,
	GPSAccuracy,
	GPSBearing,
	GPSSpeed,
	GPSAltitude,
	

	//Call Quality
	CallQuality,
	AutoRegister,
	RegistrationSound,

	RealTimeVoicemail,
	
	AutoDownloadVoicemails,
	AutoUploadVoicemails,
	AutoSync,

	//VOIP Options
	EchoCancel,
	DtxSkip,
	
	//EULA
	AcceptEULA,
	
	HasSeenWelcomeScreen,
	
	AlreadyConfigured,
	
	ForceUnmutedMic,

	AudioProfile,
	
	CountryCode,
	
	AreaCode,
	
	EchoTailLength,
	EchoDelayBufferSize,
	HideKeyboardOnSendMessage,
	UseNewMessagingType,
	ContactUserext,
	BasePort,
	
	SendSyncPacket,
	SendSyncPacketSet,
	
	UsesGlobalPhoneCredit,

	MaxUploadMessageBytes,
	
	EnableTracking,
	
	TrackingAllowed,
	
	/**
	 * Read by CallManager.RegisterTrackers as a minimum distance in metres; 0 or less means 100.
	 */
	TrackingUpdateInterval,
	
	CallQuality1,
	CallQuality2,
	CallQuality3,
	
	NodeID,
	
	ShowTopupButton,
	
	RecordingBufferSize,
	PlaybackBufferSize,
	MinPacketsToPlay,
	MinPackets,
	
	VirtualSIMPrefixes,

	NumberTransformationsList,

	UserDIDList,

	UserCID,
	
	BlockUser,

	MinCreditRequiredForDownload,

	ShowSponsorOffers,

	CallPrefs;
}
