package com.peltadex.android.horizoncall.protocol;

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
	
	public String toString() {
		return name;
	}
	
	/**
	 * Contacts are ordered by name only, ignoring case. Contacts with equal names compare as 0
	 * even if their numbers differ, and a null name throws.
	 */
	public int compareTo(Contact compare) {
		int value = name.compareToIgnoreCase(compare.name);
		
		return value;

	}
}
