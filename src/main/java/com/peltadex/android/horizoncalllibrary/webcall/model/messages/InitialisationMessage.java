package com.peltadex.android.horizoncalllibrary.webcall.model.messages;

import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.webcall.model.Permission;

import java.util.List;

/**
 * The first message to the web companion once its QR code is scanned: who the user is, where,
 * what the web side may do, and the conversations and contacts to show.
 */
public class InitialisationMessage {
	String brand;
	long userExt;
	long id;
	double lattitude;
	double longitude;
	Permission permissions;
	long segmentTypes;
	String terminalId;
	MessageType messageType;
	List<Conversation> conversations;
	List<SessionInfo> sessions;

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setUserExt(long userExt) {
		this.userExt = userExt;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLattitude(double lattitude) {
		this.lattitude = lattitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setPermissions(Permission permissions) {
		this.permissions = permissions;
	}

	public void setSegmentTypes(long segmentTypes) {
		this.segmentTypes = segmentTypes;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public void setConversations(List<Conversation> conversations) {
		this.conversations = conversations;
	}

	public void setSessions(List<SessionInfo> sessions) {
		this.sessions = sessions;
	}
}
