package com.peltadex.android.horizoncalllibrary.webcall;

/**
 * A message could not be put on a web companion queue.
 */
public class QueueException extends Exception {

	public QueueException(String message) {
		super(message);
	}

	public QueueException(String message, Throwable cause) {
		super(message, cause);
	}
}
