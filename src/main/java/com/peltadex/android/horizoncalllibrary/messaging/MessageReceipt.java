package com.peltadex.android.horizoncalllibrary.messaging;

import android.database.Cursor;

import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

import java.util.GregorianCalendar;

/**
 * A receipt for a received message, found by its stored reference (its file): a Receipt segment
 * with the node's id of the message goes through the node to the message's sender, as a silent
 * message. A sent message (OUTBOUND) or one not stored gets none.
 */
public class MessageReceipt
{
	private final String reference;
	private final CallDirection direction;

	public MessageReceipt(String reference, CallDirection direction)
	{
		this.reference = reference;
		this.direction = direction;
	}

	public void send()
	{
		if (direction != CallDirection.INBOUND)
			return;
		Cursor row = DatabaseHelper.getInstance().getWritableDatabase().rawQuery("SELECT Messages.MessageId, Groups.Number FROM Messages, Groups"
				+ " WHERE Messages.GroupID=Groups._id AND Messages.Reference=?", new String[] { reference });
		try
		{
			if (!row.moveToFirst())
				return;
			long messageId = row.getLong(0);
			CallInfoImpl receipt = new CallInfoImpl(row.getString(1), 1, "", MessageType.Receipt.getCode(),
					DateFormatter.format(GregorianCalendar.getInstance()), 5, true, "", "", messageId, 0L, false, null, 0);
			MessageListTask task = new MessageListTask(AppContext.getInstance(), 0L, receipt, messageId, false, 0);
			task.setSilent(true);
			task.setShowOnMessageList(false);
			task.execute();
		}
		finally
		{
			row.close();
		}
	}
}
