package com.peltadex.android.horizoncall.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltadex.android.horizoncall.Session;

/**
 * The app's database: the tables and columns its SQL uses, typed as in the library's
 * DatabaseHelper. Each caller opens its own helper on the application context and closes it.
 */
public class AppDb extends SQLiteOpenHelper
{
	protected static final String DatabaseName = "AppDb";
	protected static final int DatabaseVersion = 1;
	protected static final String[] Tables = { "Recent_Calls", "Users", "Groups", "Chats", "Messages", "Style", "Horizon_Users", "Users_Contact_ID", "Adverts" };

	public AppDb()
	{
		super(Session.getContext(), DatabaseName, null, DatabaseVersion);
	}

	// Qualifies a column with its table: ("Messages", "Date") gives "Messages.Date".
	public static String GetTableColumn(String table, String column)
	{
		return table + "." + column;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE Recent_Calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, Type INTEGER, Number TEXT, "
				+ "Date DATE DEFAULT CURRENT_TIMESTAMP, Duration INTEGER, Units INTEGER, Data_Used INTEGER);");
		db.execSQL("CREATE TABLE Users (_id INTEGER PRIMARY KEY AUTOINCREMENT, Number TEXT);");
		db.execSQL("CREATE TABLE Groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, Number TEXT);");
		db.execSQL("CREATE TABLE Chats (_id INTEGER PRIMARY KEY AUTOINCREMENT, UserID INTEGER, GroupID INTEGER, StyleID INTEGER, "
				+ "Date DATE DEFAULT CURRENT_TIMESTAMP, NewTextMessages INTEGER, NewVoicemails INTEGER, UnsentMessages INTEGER, "
				+ "UseSMS INTEGER, FromLabel TEXT);");
		db.execSQL("CREATE TABLE Messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, GroupID INTEGER, Direction INTEGER, Message TEXT, "
				+ "Type INTEGER, Date DATE DEFAULT CURRENT_TIMESTAMP, Data2 DATE DEFAULT CURRENT_TIMESTAMP, Status INT, Is_New INT, "
				+ "Reference TEXT, Reference2 TEXT, Cost INTEGER);");
		db.execSQL("CREATE TABLE Style (_id INTEGER PRIMARY KEY AUTOINCREMENT, ConversationBackground TEXT);");
		db.execSQL("CREATE TABLE Horizon_Users (_id INTEGER PRIMARY KEY AUTOINCREMENT, Number TEXT, Date TEXT, Status INTEGER);");
		db.execSQL("CREATE TABLE Users_Contact_ID (_id INTEGER PRIMARY KEY AUTOINCREMENT, ContactID INTEGER);");
		db.execSQL("CREATE TABLE Adverts (_id INTEGER PRIMARY KEY AUTOINCREMENT, fMessageID INTEGER, AdvertID INTEGER, "
				+ "Duration INTEGER, TotalBalance INTEGER, CurrentBalance INTEGER, BalanceUpdateTimestamp DATE DEFAULT CURRENT_TIMESTAMP, "
				+ "AdvertBanner TEXT, ExpirationDate DATE DEFAULT CURRENT_TIMESTAMP);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		for (String table : Tables)
			db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	// Empties every table, as after activation for a new user.
	public static void CleanDb()
	{
		AppDb appDb = new AppDb();
		SQLiteDatabase db = appDb.getWritableDatabase();
		try
		{
			for (String table : Tables)
				db.delete(table, null, null);
		}
		finally
		{
			db.close();
			appDb.close();
		}
	}
}
