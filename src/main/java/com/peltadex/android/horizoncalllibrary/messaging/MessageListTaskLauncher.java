/*
 * Gathers the details of an outgoing message and, on start, builds a MessageListTask from them and
 * starts it. The setters only store values, so they must be called before start to take effect.
 */
package com.peltadex.android.horizoncalllibrary.messaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.upload.MessageUploader;

@SuppressLint("NewApi")
public class MessageListTaskLauncher extends MessageUploader {

	private byte priority;
	private long messageId = -1;
	private boolean retry;
	protected ListView listView;
	private String text = "";
	private String subject = "";
	private String caption = "";
	private long groupId = -1;
	private String contactKey = "";

	public MessageListTaskLauncher(Activity a, ListView view, long s, String e,
			String str, byte priority, String messageId, long timeStamp, boolean retry,
			int attemptCount) {
		// The text is passed to the parent as the message body and also kept in text. The string
		// messageId becomes conversationId.
		super(a, s, e, str, messageId, timeStamp, retry, attemptCount);
		
		this.listView = view;
		this.text = str;
		this.conversationId = messageId;
		this.priority = priority;
		this.retry = retry;
	}

	@Override
	public void Execute(Object[] objArray) {
		executeWrapper((Void[]) objArray);

	}

	public void setMessageId(long id) {
		messageId = id;
	}

	/**
	 * null becomes "" so the task never gets a null body from here.
	 */
	public void setText(String s) {
		if (s == null) {
			s = "";
		}
		text = s;
	}

	/**
	 * The task is built with the parent's messageBody, and setMessageBody then replaces it with
	 * text, so a later setText decides what is sent. Unset values go through as -1 for messageId
	 * and groupId and "" for the strings.
	 */
	public void executeWrapper(Void... params) {
		MessageListTask listTask = new MessageListTask((Activity) activityRef.get(),
				listView, sessionId, phoneNumber, messageBody,
				priority, null, conversationId, messageTime, retry, attempts);
		listTask.setMessageId(messageId);
		listTask.setMessageBody(text);
		listTask.setSubject(subject);
		listTask.setCaption(caption);
		listTask.setGroupId(groupId);
		listTask.setContactKey(contactKey);
		
		listTask.start();

	}



	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public void setContactKey(String contactKey) {
		this.contactKey = contactKey;
	}

	/** The address the message goes to where it is not the conversation's number (an e-mail address). */
	public void setRecipient(String recipient) {
		// Overwrites the inherited phoneNumber, which the task receives as its number.
		phoneNumber = recipient;
	}

	public void start() {
		Execute(new Object[0]);
	}

	public void setCaption(String caption) {
		this.caption = caption;
		
	}


}
