package com.peltadex.android.horizoncalllibrary.webcall.model.messages;

import com.peltadex.android.horizoncalllibrary.webcall.model.ContentType;
import com.peltadex.android.horizoncalllibrary.webcall.model.Direction;
import com.peltadex.android.horizoncalllibrary.webcall.model.MessageStatus;

/**
 * A message of a conversation as the web companion lists it.
 */
public class DataMessage {
	String text;
	Direction direction;
	MessageStatus status;
	ContentType contentType;

	public void setText(String text) {
		this.text = text;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public void setStatus(MessageStatus status) {
		this.status = status;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}
}
