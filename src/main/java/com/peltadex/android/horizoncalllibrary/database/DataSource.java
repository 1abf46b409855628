/*
 * Declares the two reads a data store must supply: conversation summaries and contact records,
 * each returned as a list.
 */
package com.peltadex.android.horizoncalllibrary.database;

import com.peltadex.android.horizoncalllibrary.webcall.model.messages.Conversation;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.SessionInfo;

import java.util.List;

public interface DataSource {
	List<Conversation> getConversations();

	List<SessionInfo> getContacts();
}
