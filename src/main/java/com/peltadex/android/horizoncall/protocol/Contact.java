package com.peltadex.android.horizoncall.protocol;

import com.peltadex.android.horizoncalllibrary.Session;

public class Contact implements Comparable<Contact>{

	protected long id;
	protected String name;
	protected String number;
	
	public Contact(long id, String name, String number)
	{	
		this.id = id;
		this.name = name;
		this.number = number;
	}
	
	/**
	 * A party known by number only (a conference participant): named as the phone's contacts
	 * name the number when lookupName is set, else by the number.
	 */
	public Contact(String number, boolean lookupName)
	{
		this(0, lookupName ? Session.getDisplayName(number, false) : number, number);
	}

	public long GetId()
	{
		return this.id;
	}
	
	public String GetName()
	{
		return this.name;
	}
	
	public String GetNumber()
	{
		return this.number;
	}
	
	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getNumber()
	{
		return number;
	}

	public String toString() {
		return name;
	}
	
	/**
	 * Contacts are ordered by name only, ignoring case. Contacts with equal names compare as 0
	 * even if their numbers differ, and a null name throws.
	 */
	public int compareTo(Contact compare) {
		return name.compareToIgnoreCase(compare.name);

	}
}
