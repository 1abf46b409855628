package com.peltadex.android.horizoncalllibrary.webcall.model.messages;

/**
 * A contact the web companion may open a session with.
 */
public class SessionInfo {
	int contactId;
	String displayName;
	long phoneNumber;
	long userExt;

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPhoneNumber(long phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setUserExt(long userExt) {
		this.userExt = userExt;
	}
}
