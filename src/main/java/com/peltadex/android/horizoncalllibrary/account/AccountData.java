package com.peltadex.android.horizoncalllibrary.account;

import com.peltadex.android.horizoncalllibrary.manager.AppSettings;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.NumberFormatter;

/** The account and the number rules, as the contact screens reach them. */
public class AccountData
{
	public static final AppSettings account = AppState.account;
	public static final NumberFormatter numberFormat = AppState.NumberFormatter;
}
