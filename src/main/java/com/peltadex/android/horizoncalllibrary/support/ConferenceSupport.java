package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncall.protocol.Contact;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.ConferenceUsersActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The conference the current call belongs to: its number (the group the node made for it), the
 * parties in it, and the UDP channel the call's init packet names (-1 outside a conference).
 */
public class ConferenceSupport
{
	private static final String TAG = ConferenceSupport.class.getName();

	public static byte channelId = -1;

	protected static String conferenceNumber = "";
	protected static final List<Contact> participants = new ArrayList<Contact>();

	public static synchronized void setConferenceNumber(String number)
	{
		Session.logDebug(TAG, "Conference number: " + number);
		conferenceNumber = number;
	}

	/** Adds a party once; a number already in the conference is not added again. */
	public static synchronized void addParticipant(Contact contact)
	{
		for (Contact c : participants)
		{
			if (c.getNumber() != null && c.getNumber().equals(contact.getNumber()))
				return;
		}
		participants.add(contact);
	}

	public static void addParticipant(String number)
	{
		addParticipant(new Contact(number, true));
	}

	public static synchronized List<Contact> getContacts()
	{
		return new ArrayList<Contact>(participants);
	}

	/** The parties as the node's member ids: their numbers' digits ("00" + extension gives the extension). */
	public static synchronized List<Long> getMemberIds()
	{
		List<Long> ids = new ArrayList<Long>();
		for (Contact c : participants)
		{
			String digits = Session.normalizeNumber(c.getNumber());
			if (!digits.isEmpty())
				ids.add(Long.parseLong(digits));
		}
		return ids;
	}

	/** The call has ended: the participants screen goes. */
	public static void hangUp()
	{
		ConferenceUsersActivity.closeActivity();
	}

	public static synchronized void reset()
	{
		participants.clear();
		conferenceNumber = "";
		channelId = -1;
	}

	/** Drops what an ended call left behind, before a new conference or message is handled. */
	public static void refresh()
	{
		if (!Session.isCallActive())
			reset();
	}
}
