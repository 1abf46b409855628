package com.peltadex.android.horizoncalllibrary;

/**
 * Fixed texts of the library's messages, labels and prompts, and the prefixes it looks for in
 * server replies. A media message without a caption of its own carries its caption (Image, Video,
 * File) enclosed in square brackets by DateFormatter.resolveText.
 */
public class Strings
{
	public static final String ALREADY_SECURE_MESSAGE = "This conversation is already secure.";
	public static final String CONFERENCE_DEFAULT_NAME = "Conference";
	public static final String CREDENTIALS_PREFIX = "CREDENTIALS";
	public static final String DEFAULT_INVITE = "Join me on this app for free calls and messages.";
	public static final String DeleteContactMessage = "Delete this contact?";
	public static final String ENCRYPTION_ERROR_TEXT = "Encryption error";
	public static final String ERROR_TEXT_PREFIX = "Error:";
	public static final String ERROR_TITLE = "Error";
	public static final String GPS_ERROR = "Your location could not be found. Check that location services are on.";
	public static final String GPS_TIMEOUT = "Finding your location took too long. Please try again.";
	public static final String GREETING_MESSAGE_TEXT = "Voicemail greeting";
	public static final String GroupRecordName = "New group";
	public static final String IDLE_MESSAGE = "Press record to start.";
	public static final String IMAGE_CAPTION = "Image";
	public static final String INVITE_CONTACT = "Invite contact";
	public static final String LAST_SEEN = "Last seen";
	public static final String LOCATION_NOT_FOUND = "Location not found.";
	public static final String LOCATION_PERMISSION_DENIED = "Permission to use your location was denied.";
	public static final String LeaveGroup = "Leave this group?";
	public static final String NO_GPS_SIGNAL = "No GPS signal";
	public static final String OUT_OF_CREDIT_MESSAGE = "You are out of credit. Please top up.";
	public static final String PhotoMessage = "Image";
	public static final String PlayVoicemail_FailedToPlay = "The voicemail could not be played.";
	public static final String RECORDING_MESSAGE = "Recording...";
	public static final String RECORD_LABEL = "Record";
	public static final String SAVE_LABEL = "Save";
	public static final String STATUS_PRIMARY = "Calling";
	public static final String STATUS_SECONDARY = "Ringing";
	public static final String STOP_LABEL = "Stop";
	public static final String Text_Camera = "Camera";
	public static final String Text_File = "File";
	public static final String Text_Location = "Location";
	public static final String Text_Never = "Never";
	public static final String Text_No_Number_Selected = "No number selected.";
	public static final String Text_Transfer_Text = "Transfer credit from %s to %s. Enter the amount:";
	public static final String Text_Video = "Video";
	public static final String UNSUPPORTED_IMAGE_TYPE = "This image type is not supported.";
	public static final String UPLOADING_MESSAGE = "Uploading...";
	public static final String UPLOAD_LABEL = "Upload";
	public static final String VIDEO_CAPTION = "Video";
	public static final String VOICEMAIL = "Voicemail";
	public static final String VideoMessage = "Video";
	public static final String accountError = "There is a problem with your account. Please contact support.";
	public static final String adminGrantedFormat = "%s is now an admin.";
	public static final String adminLabel = "Admin";
	public static final String adminRevokedFormat = "%s is no longer an admin.";
	public static final String agreeRequiredMessage = "You must agree to the terms to continue.";
	public static final String agreeToTermsMessage = "Please agree to the terms and conditions.";
	public static final String attachmentChooserTitle = "Choose an attachment";
	public static final String awaitingConfirmation = "Your payment is awaiting confirmation.";
	public static final String callDropped = "Call dropped";
	public static final String calling = "Calling";
	public static final String cancelDialogMessage = "The operation was cancelled.";
	public static final String cannotRecordVoicemail = "A voicemail cannot be recorded now.";
	public static final String captureFailedMessage = "Capture failed.";
	public static final String clipLabel = "Number";
	public static final String compressingVideoMessage = "Compressing video...";
	public static final String confirmRecording = "Send recording";
	public static final String connecting = "Connecting";
	public static final String countSuffix = "new";
	public static final String countryNotAllowed = "This service is not available in your country.";
	public static final String creditErrorPrefix = "Insufficient credit";
	public static final String creditExpiredMessage = "Your credit has expired. Please top up.";
	public static final String creditExpiredPrefix = "Credit expired";
	public static final String creditTransferHint = "Amount";
	public static final String creditTransferMessage = "%s sent you %s credit.";
	public static final String creditTransferPrompt = "Your balance is %s. Enter the amount to send to %s:";
	public static final String cropImageTitle = "Crop image";
	public static final String customProgressMediaMessage = "Record the sound callers hear while your phone rings.";
	public static final String customProgressMediaTitle = "Ringback tone";
	public static final String dailyLimitExceeded = "You have reached today's limit. Please try again tomorrow.";
	public static final String days = "days";
	public static final String defaultActivationMessage = "Activating your account...";
	public static final String defaultImageCaption = "Image";
	public static final String defaultMessage = "Please wait...";
	public static final String defaultProgressMedia = "Default";
	public static final String defaultStatus = "Available";
	public static final String defaultStickerAltText = "Sticker";
	public static final String defaultVideoCaption = "Video";
	public static final String deleteContactMessage = "Delete this contact?";
	public static final String deleteText = "Delete";
	public static final String deletedMessageText = "This message was deleted";
	public static final String emptyValueMessage = "Please enter a value.";
	public static final String entryHint = "Enter a value";
	public static final String errorMessage = "Something went wrong. Please try again.";
	public static final String errorNoData = "No data received.";
	public static final String errorText = "An error occurred.";
	public static final String errorTitle = "Error";
	public static final String failureMessage = "The request failed. Please try again.";
	public static final String failureText = "Failed.";
	public static final String failureTitle = "Failed";
	public static final String fileLabel = "File";
	public static final String fileMissingPrefix = "File not found:";
	public static final String fileTooLarge = "The file is too large to send.";
	public static final String freeLabel = "Free";
	public static final String friendlyNameHint = "Enter your name";
	public static final String friendlyNameMessage = "Enter the name others see.";
	public static final String friendlyNameTitle = "Your name";
	public static final String genericFileName = "File";
	public static final String gifLabel = "GIF";
	public static final String giftCentre = "Gift centre";
	public static final String giftCentreAndBundles = "Gift centre and bundles";
	public static final String groupInviteMessage = "You have been invited to a group.";
	public static final String hiddenNumberName = "Hidden number";
	public static final String hours = "hours";
	public static final String imageFileName = "Image";
	public static final String imageFilePrefix = "IMG";
	public static final String insufficientFunds = "You do not have enough funds for this top-up.";
	public static final String insufficientStorageMessage = "There is not enough storage space.";
	public static final String invalidFileMessage = "This file cannot be used.";
	public static final String invalidFileTitle = "Invalid file";
	public static final String invalidNumber = "Invalid number";
	public static final String inviteErrorPrefix = "Recipient is not registered";
	public static final String keyRequestFailed = "Key request failed";
	public static final String labelSendMessage = "Send message";
	public static final String labelSendVoicemail = "Send voicemail";
	public static final String lastSeen = "Last seen";
	public static final String lastSeenLabel = "Last seen";
	public static final String lastSeenUnknown = "Last seen: unknown";
	public static final String leftGroupFormat = "%s left the group.";
	public static final String locatingMessage = "Finding your location...";
	public static final String locationDisabledMessage = "Location services are turned off.";
	public static final String locationError = "Your location could not be found.";
	public static final String locationErrorMessage = "Your location could not be found. Please try again.";
	public static final String locationErrorTitle = "Location error";
	public static final String locationNotFound = "Location not found.";
	public static final String locationServiceOff = "Location services are turned off.";
	public static final String locationServicesCancel = "Cancel";
	public static final String locationServicesPrompt = "Location services are off. Turn them on now?";
	public static final String locationServicesSettings = "Settings";
	public static final String locationUnavailable = "Location is unavailable.";
	public static final String lowBattery = "Your battery is too low for this.";
	public static final String mapsLabel = "Map";
	public static final String memberAddedFormat = "%s joined the group.";
	public static final String memberGetMemberPrompt = "Invite";
	public static final String messageTooLargeFormat = "The message is too large. The limit is %s KB.";
	public static final String minutes = "minutes";
	public static final String noAppToHandleIntent = "No app can open this.";
	public static final String noConnection = "No connection. Please check your network.";
	public static final String noCredit = "You do not have enough credit.";
	public static final String noCreditMessage = "You do not have enough credit for this call.";
	public static final String noDateText = "No date";
	public static final String noExpiry = "No expiry";
	public static final String noInternet = "No internet connection.";
	public static final String noLocationMessage = "No location available.";
	public static final String noNumberSelected = "No number selected.";
	public static final String noResultMessage = "No result.";
	public static final String noResultsMessage = "No results found.";
	public static final String noUnitsText = "No units";
	public static final String notEnoughMemoryMessage = "There is not enough memory.";
	public static final String numberNotValid = "The number is not valid.";
	public static final String optionFile = "File";
	public static final String optionLocation = "Location";
	public static final String optionPicture = "Picture";
	public static final String optionVideo = "Video";
	public static final String outOfCreditMessage = "You are out of credit.";
	public static final String outOfMemoryMessage = "Out of memory.";
	public static final String ownerGrantedFormat = "%s is now the group owner.";
	public static final String ownerLabel = "Owner";
	public static final String passwordExpired = "Your password has expired.";
	public static final String pickAnotherVideo = "Pick another video";
	public static final String pickImageTitle = "Pick an image";
	public static final String pictureChooserTitle = "Choose a picture";
	public static final String playVoicemailError = "The voicemail could not be played.";
	public static final String playbackError = "Playback error";
	public static final String playbackErrorText = "The recording could not be played.";
	public static final String purchaseQuestion = "Buy this sticker set for {price}?";
	public static final String recalledMessageText = "This message was recalled";
	public static final String recordPrompt = "Press record and speak.";
	public static final String recordStart = "Record";
	public static final String recordingHint = "Recording... press stop when done.";
	public static final String recordingLabel = "Recording";
	public static final String ringTimeoutMessage = "No answer";
	public static final String ringing = "Ringing";
	public static final String routeTimeoutMessage = "The call could not be connected.";
	public static final String screenshotTaken = "took a screenshot.";
	public static final String secureChatLabel = "Secure chat";
	public static final String selectImageTitle = "Select an image";
	public static final String selectProfilePicture = "Select a profile picture";
	public static final String sendFailed = "The message could not be sent.";
	public static final String serverError = "Server error. Please try again later.";
	public static final String serverUpdatePrefix = "UPDATE";
	public static final String socialStatusMessage = "What are you up to?";
	public static final String socialStatusTitle = "Status";
	public static final String topUpDefaultMessage = "Choose a top-up.";
	public static final String topUpMessage = "Top up your account.";
	public static final String topUpNotAvailableHere = "Top-up is not available here.";
	public static final String transactionFailed = "The transaction failed.";
	public static final String typingLabel = "typing";
	public static final String unavailableMessage = "This is not available.";
	public static final String unitsLabel = "units";
	public static final String unitsSuffix = "units";
	public static final String unsupportedFileType = "This file type is not supported.";
	public static final String unsupportedImageType = "This image type is not supported.";
	public static final String unsupportedMessageText = "This message type is not supported.";
	public static final String usernameHint = "Username";
	public static final String videoFileName = "Video";
	public static final String videoOpenError = "The video could not be opened.";
	public static final String videoOpenFailedMessage = "The video could not be opened.";
	public static final String videoTooLarge = "The video is too large to send.";
	public static final String voicemailGreetingMessage = "Record the greeting callers hear.";
	public static final String voicemailGreetingTitle = "Voicemail greeting";
	public static final String voicemailLabel = "Voicemail";
	public static final String voicemailPlaybackError = "The voicemail could not be played.";
	public static final String voucherDefaultMessage = "Enter your voucher code.";
	public static final String zeroUnitsText = "0 units";

	/** Text colour of a conversation with unread messages. */
	public static final int unreadColor = 0xFF1565C0;

	public static boolean isNullOrEmpty(String text)
	{
		return StringUtils.isEmpty(text);
	}

	public static boolean isNotNullAndNotEmpty(String text)
	{
		return StringUtils.isNotEmpty(text);
	}

	public static boolean isNullOrWhitespace(String text)
	{
		return StringUtils.isBlank(text);
	}
}
