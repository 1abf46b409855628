/*
 * Integer codes 0 to 3 for message directions; GetTypeCount returns 4, so each code fits as an
 * index into an array of that size.
 */
package com.peltadex.android.horizoncall.messaging;

public class Direction {

	public static final int INCOMING = 0;
	public static final int OUTGOING = 1;
	public static final int INCOMING_SMS = 2;
	public static final int OUTGOING_SMS = 3;
	
	private static final int numOfTypes = 4; 
	
	public static int GetTypeCount()
	{
		return numOfTypes;
	}

}
