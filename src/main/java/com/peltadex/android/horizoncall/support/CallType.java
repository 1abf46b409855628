/*
 * Call types, each paired with a display label that getText returns.
 */
package com.peltadex.android.horizoncall.support;

public enum CallType {
	DIALLED		("Dialled"),
	ANSWERED	("Answered"),
	MISSED		("Missed"),
	MISSED_OUTBOUND	("Missed outbound");
	
	private String name;
	
	private CallType(String callTypeName) {
		name = callTypeName;		
	}
	
	public String getText() {
		return name;
	}
}
