package com.peltadex.android.horizoncalllibrary.webcall.model.messages;

import com.peltadex.android.horizoncalllibrary.webcall.model.ContentType;
import com.peltadex.android.horizoncalllibrary.webcall.model.Direction;
import com.peltadex.android.horizoncalllibrary.webcall.model.MessageStatus;

/**
 * Tells the web companion of a message that has just arrived in the app.
 */
public class NewDataMessage {
	long sessionId;
	long fromUserExt;
	MessageStatus status;
	ContentType contentType;
	String message;
	String date;
	Direction direction;

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public void setFromUserExt(long fromUserExt) {
		this.fromUserExt = fromUserExt;
	}

	public void setStatus(MessageStatus status) {
		this.status = status;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}
}
