/*
 * Text message addressed to a destination extension, with its body as a string and message type
 * TEXT.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.messaging.MessageType;

public class DataMessageText extends DataMessage{
	
	protected String messageText;
	
	public DataMessageText(String destinationExt,String messageText) {
		super(destinationExt);
		this.messageText=messageText;
	}

	/**
	 * Also records the sender in the inherited from field, which the two-argument constructor
	 * leaves unset.
	 */
	public DataMessageText(String destinationExt,String messageText,String from) {
		super(destinationExt);
		this.messageText=messageText;
		this.from=from;
	}

	@Override
	public byte GetType() {
		return MessageType.TEXT;
	}

	public String toString(){
		return this.messageText;
	}

	@Override
	public String GetPath() {
		// A text message has no attached file, so there is no path.
		return null;
	}
}
