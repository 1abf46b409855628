/*
 * Named status codes stored as bytes. Negative values, zero and the small positive values each
 * name a distinct state that can be compared with a status byte such as UserInfoHorizon's.
 */
package com.peltadex.android.horizoncall.protocol;

public class UserStatus 
{
	public final static byte NoConnection                  = -1;
	public final static byte NotConnected                  = -2;
	public final static byte InvalidSession                = -3;
	public final static byte OutOfCredit                   = -4;
	public final static byte InvalidDestinationExtension   = -5;
	public final static byte Grace                         = -6;
	public final static byte Suspended                     = -7;
	public final static byte Terminated                    = -8;
	
	public final static byte PreActivation                 =  0;
	public final static byte Active                        =  1;
	public final static byte Expired                       =  2;
	public final static byte WrongPIN                      =  3;
	public final static byte Max                           =  4;
	
	/**
	 * Declared as int because 200 lies outside the byte range of -128..127.
	 */
	public final static int Registered                     = 200;
}
