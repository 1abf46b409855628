/*
 * Byte codes for caller-id kinds; MAX is one past the highest code.
 */
package com.peltadex.android.horizoncall.protocol;

public class CidType
{
	static public final byte Phone		= 0x00;
	static public final byte Line		= 0x01;
	static public final byte Alias		= 0x02;
	
	static public final byte MAX		= 0x03;
}
