/*
 * Parses the tab_order string resource into a lazily created singleton holding each tab's
 * position. Entries have the form TYPE:position and are matched for RECENTS, CONTACTS,
 * CONVERSATIONS, BROWSER and SETTINGS. A tab absent from the string gets position -1. Only the
 * settings position can change after parsing, through setSettingsTab, and the change affects every
 * caller of getInstance.
 */
package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;

public class TabOrder
{
	private final int recentsTab;
	private final int contactsTab;
	private final int conversationsTab;
	private final int browserTab;
	private int settingsTab;
	
	private TabOrder(int recentsTab, int contactsTab, int conversationsTab, int browserTab, int settingsTab)
	{
		this.recentsTab = recentsTab;
		this.contactsTab = contactsTab;
		this.conversationsTab = conversationsTab;
		this.browserTab = browserTab;
		this.settingsTab = settingsTab;
	}
	
	/**
	 * Changes the shared instance, so the change is seen by every holder of it.
	 */
	public void setSettingsTab(int settingsTab)
	{
		this.settingsTab = settingsTab;
	}
	
	static private TabOrder instance = null;
	
	/**
	 * Returns null while AppContext.context is unset, and reads the resource again on a later
	 * call.
	 */
	static public TabOrder getInstance()
	{
		if (instance == null)
		{
			// -1 marks a tab that no entry names.
			int recentsTabPos = -1;
			int contactsTabPos = -1;
			int conversationsTabPos = -1;
			int browserTabPos = -1;
			int settingsTabPos = -1;
			String tabOrder = null;
			
			if (AppContext.context != null)
				tabOrder = AppContext.context.getResources().getString(ResourceIds.StringRes.tab_order);
			if (tabOrder != null)
			{
				// Entries have the form TYPE:position, separated by commas
				String[] tabList = tabOrder.split(",");
				for(int i = 0; i < tabList.length; i++)
				{
					// An entry without a colon throws ArrayIndexOutOfBoundsException, and a
					// non-integer position throws NumberFormatException. Either way no instance is
					// stored.
					String[] tabTypePos = tabList[i].split(":");
					String tabType = tabTypePos[0];
					int tabPos = Integer.parseInt(tabTypePos[1]);
					// Matching is exact and case-sensitive, so unknown or space-padded types are
					// skipped. When a type repeats, its last position wins. For example,
					// "RECENTS:0,CONTACTS:1" gives recents 0, contacts 1 and -1 for the rest.
					if (tabType.equals("RECENTS"))
						recentsTabPos = tabPos;
					else if (tabType.equals("CONTACTS"))
						contactsTabPos = tabPos;
					else if (tabType.equals("CONVERSATIONS"))
						conversationsTabPos = tabPos;
					else if (tabType.equals("BROWSER"))
						browserTabPos = tabPos;
					else if (tabType.equals("SETTINGS"))
						settingsTabPos = tabPos;
				}

				instance = new TabOrder(recentsTabPos, contactsTabPos, conversationsTabPos, browserTabPos, settingsTabPos);
			}
		}
		return instance;
	}

	public int getRecentsTab() {
		return recentsTab;
	}

	public int getContactsTab() {
		return contactsTab;
	}

	public int getConversationsTab() {
		return conversationsTab;
	}
	
	public int getBrowserTab() {
		return browserTab;
	}
	
	public int getSettingsTab() {
		return settingsTab;
	}
}
