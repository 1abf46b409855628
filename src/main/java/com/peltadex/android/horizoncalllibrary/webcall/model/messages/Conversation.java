package com.peltadex.android.horizoncalllibrary.webcall.model.messages;

import java.util.Date;
import java.util.List;

/**
 * A conversation as the web companion lists it: its group, number, contact and latest messages.
 */
public class Conversation {
	List<DataMessage> messages;
	int groupId;
	Date date;
	String displayName;
	String number;
	long contact;

	public void setMessages(List<DataMessage> messages) {
		this.messages = messages;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setContact(long contact) {
		this.contact = contact;
	}
}
