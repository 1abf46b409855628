/*
 * Reads conversation summaries and app-user contacts from the library's database, filling in phone
 * numbers from the device contacts provider. getConversations runs one query that picks each
 * group's latest message and builds a Conversation around it. It then looks up the group's number
 * and caller through Session. getContacts lists Contacts rows marked as app users but not system
 * contacts, then queries the contacts provider once per row for a phone number. Both calls store
 * the helper, database and cursor in static fields shared by every instance.
 */
package com.peltadex.android.horizoncalllibrary.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.webcall.model.ContentType;
import com.peltadex.android.horizoncalllibrary.webcall.model.Direction;
import com.peltadex.android.horizoncalllibrary.webcall.model.MessageStatus;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.Conversation;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.DataMessage;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.SessionInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class LocalDataSource implements DataSource {
	private ContentResolver contentResolver;

	/**
	 * Reassigned at the start of each query method, so they hold whatever the latest call on any
	 * instance opened. Each method closes the cursor after its loop.
	 */
	protected static DatabaseHelper dbHelper = null;
	protected static SQLiteDatabase database = null;
	protected static Cursor cursor = null;

	protected static Direction DIRECTIONS[] = com.peltadex.android.horizoncalllibrary.webcall.model.Direction.values();
	protected static MessageStatus READ_STATES[] = MessageStatus.values();

	public LocalDataSource(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	// Returns the contact's first phone number as digits, or 0 if none can be parsed
	private long getPhoneNumber(long contactId) {
		ArrayList<String> phones = new ArrayList<String>();
		Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
						+ " = ?", new String[] { String.valueOf(contactId) },
				null);
		while (phoneCursor.moveToNext()) {
			phones.add(phoneCursor
					.getString(phoneCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
		}
		phoneCursor.close();

		if (phones.size() > 0) {
			try {
				// Only '+' and spaces are removed, so "+1 234" parses as 1234. A number containing
				// dashes or brackets throws and yields 0.
				return Long.parseLong(phones.get(0).replace("+", "").replace(" ", ""));
			} catch (Exception ex) {
				ex.getMessage();
				return 0;
			}
		} else
			return 0;
	}

	/**
	 * Text not in the yyyy-MM-dd HH-mm-ss form, which uses dashes in the time too, falls back to
	 * Date(0), the epoch, rather than failing.
	 */
	private Date parseDate(String value) {
		Date d = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			d = formatter.parse(value);
		} catch (ParseException ex) {
			d = new Date(0);
		}
		return d;
	}

	/**
	 * The formatted SQL selects GroupID, Date, Message, Direction, Is_New and Type for the row
	 * whose MessageId is highest within its GroupID, giving one row per group. getConversations
	 * reads these by position 0 to 5, so the order must match.
	 */
	private String buildMessagesQuery() {

		String query = "select m1.%s, m1.%s, m1.%s, m1.%s, m1.%s, m1.%s from %s m1 inner join (select max(%s) as %s from %s group by %s) m2 on m1.%s=m2.%s";

		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		formatter.format(query, "GroupID",
				"Date", "Message",
				"Direction", "Is_New",
				"Type", "Messages",
				"MessageId", "MessageId",
				"Messages", "GroupID",
				"MessageId", "MessageId");
		return sb.toString();
	}

	/**
	 * Produces "select ContactID, DisplayName from Contacts where IsAppUser=1 and
	 * IsSystemContact=0".
	 */
	private String buildContactsQuery() {
		String query = "select %s, %s from %s where %s=1 and %s=0";

		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		formatter.format(query, "ContactID",
				"DisplayName", "Contacts",
				"IsAppUser", "IsSystemContact");
		return sb.toString();
	}

	@Override
	public List<Conversation> getConversations() {
		dbHelper = DatabaseHelper.getInstance();
		database = dbHelper.getWritableDatabase();
		String query = buildMessagesQuery();
		cursor = database.rawQuery(query, null);
		List<Conversation> conversations = new ArrayList<Conversation>();
		int i = 0;
		while (cursor.moveToNext()) {
			List<DataMessage> messages = new ArrayList<DataMessage>(1);
			DataMessage message = new DataMessage();
			messages.add(message);
			Conversation conversation = new Conversation();
			conversation.setMessages(messages);
			conversation.setGroupId(cursor.getInt(0));
			conversation.setDate(parseDate(cursor.getString(1)));
			message.setText(cursor.getString(2));
			// A stored 1 means In and any other value means Out; likewise, Is_New set to 1 means
			// Unread and anything else means Read.
			message.setDirection(cursor.getInt(3) == 1 ? Direction.In
					: Direction.Out);
			message.setStatus(cursor.getInt(4) == 1 ? MessageStatus.Unread
					: MessageStatus.Read);
			int temp = cursor.getInt(5);
			try {
				// Type is an ordinal into ContentType. A value beyond the last constant throws and
				// is ignored, which leaves the content type unset.
				message.setContentType(ContentType.values()[temp]);

			} catch (Exception ex) {

			}
			conversations.add(conversation);
			i++;
		}
		cursor.close();

		// Group ids become numbers only after the cursor is closed. The same number fills both the
		// display name and the number, and its parsed form drives the caller lookup.
		for (Conversation c : conversations) {
			String number = com.peltadex.android.horizoncalllibrary.Session
					.getGroupNumber((long) c.getGroupId());
			c.setDisplayName(number);
			c.setNumber(number);
			c.setContact(com.peltadex.android.horizoncalllibrary.Session
					.lookupCallerId(com.peltadex.android.horizoncalllibrary.Session.parseNumber(number)));
		}
		List<Conversation> filteredConversations = new ArrayList<Conversation>();

		for (Conversation item : conversations) {
			if (com.peltadex.android.horizoncalllibrary.Session
					.isKnownUser(com.peltadex.android.horizoncalllibrary.Session.parseNumber(item
							.getNumber())))
				filteredConversations.add(item);
		}

		return conversations;
	}

	@Override
	public List<SessionInfo> getContacts() {
		dbHelper = DatabaseHelper.getInstance();
		database = dbHelper.getWritableDatabase();
		String query = buildContactsQuery();
		cursor = database.rawQuery(query, null);
		List<SessionInfo> contacts = new ArrayList<SessionInfo>();
		int i = 0;
		while (cursor.moveToNext()) {
			SessionInfo contact = new SessionInfo();
			contact.setContactId(cursor.getInt(0));
			contact.setDisplayName(cursor.getString(1));
			// Runs one contacts-provider query per row. The same value fills both the phone and
			// the user ext, so a contact with no parsable number gets 0 in both.
			long phone = getPhoneNumber(contact.getContactId());
			contact.setPhoneNumber(phone);
			contact.setUserExt(phone);
			contacts.add(contact);
			i++;
		}
		cursor.close();

		return contacts;
	}
}
