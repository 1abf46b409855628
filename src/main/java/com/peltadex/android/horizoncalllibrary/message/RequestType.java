package com.peltadex.android.horizoncalllibrary.message;

/** What an admin or routing request to the node asks for. */
public enum RequestType
{
	Call,
	Message,
	Surf,
	MemberGetMember,
	VerifyPin,
	UserExtLookup,
	ToggleVoicemailBoxEnabled,
	SubmitDocumentId
}
