package com.peltadex.android.horizoncall.protocol;

import com.peltadex.android.horizoncall.messaging.DbMessage;

/**
 * Holder passing an instruction number, a contact number and a DbMessage together through public
 * fields.
 */
public class NotifyMessage {
	public int instruction;
	public String contactNumber;
	public DbMessage message;

	public NotifyMessage (int instruction, String contactNumber, DbMessage message)
	{
		this.instruction = instruction;
		this.contactNumber = contactNumber;
		this.message = message;
	}
}
