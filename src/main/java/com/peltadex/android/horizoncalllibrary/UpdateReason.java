package com.peltadex.android.horizoncalllibrary;

/** Why an open conversation is reloaded: from the conversation list, or from inside it. */
public enum UpdateReason
{
	Updating_From_Conversation_List,
	Updating_From_Within_Conversation
}
