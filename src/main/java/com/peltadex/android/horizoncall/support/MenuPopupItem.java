/*
 * Pairs a menu label with a drawable resource id that MenuArrayAdapter shows as its icon.
 */
package com.peltadex.android.horizoncall.support;

public class MenuPopupItem 
{
	protected int icon;
	protected String name;
	
	public MenuPopupItem(String name, int icon)
	{
		this.name = name;
		this.icon = icon;
	}
	
	public String GetName()
	{
		return name;
	}
	public int GetIcon()
	{
		return icon;
	}
}
