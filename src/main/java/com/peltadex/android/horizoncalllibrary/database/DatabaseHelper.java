/*
 * Keeps one SQLiteOpenHelper for the library's database and holds the whole table schema as SQL
 * strings. createTables is the single path for both creation and upgrade. It creates any table
 * that is missing, then checks for columns added over time and adds the ones that are absent, so
 * running it on a current database changes nothing. The Contacts and Contacts_New pair lets a
 * fresh contact list be filled in Contacts_New and then swapped in with replaceContactsTable.
 * cleanDatabase drops the listed tables and runs createTables again, which leaves them empty.
 */
package com.peltadex.android.horizoncalllibrary.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltadex.android.horizoncalllibrary.Session;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = DatabaseHelper.class.getName();

	/**
	 * Opens the database file named "Database" at schema version 56 with the default cursor
	 * factory. Raising the number makes the framework call onUpgrade on the next open.
	 */
	private DatabaseHelper(Context context) {
		super(context, "Database", null, 56);
	}

	/**
	 * Builds the instance on the first call from Session's application context, so Session must
	 * already have one by then. Later calls return the same object.
	 */
	public static DatabaseHelper getInstance() {
		if (instance == null) {
			instance = new DatabaseHelper(Session.getInstance().getApplicationContext());

			return instance;
		} else
			return instance;

	}

	/**
	 * Qualifies a column with its table for SQL; for example, joinNames("Chats", "GroupID") gives
	 * "Chats.GroupID".
	 */
	public static String joinNames(String table, String column) {
		return table + "." + column;
	}

	/**
	 * Shared by every caller of getInstance and null until the first call.
	 */
	private static DatabaseHelper instance = null;

	/**
	 * Adds nothing to the framework method, which opens or creates the file and runs onCreate or
	 * onUpgrade first when needed.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	/**
	 * Runs only for a new file. It uses the same createTables as upgrades, so a new install gets
	 * the full current schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	/**
	 * Swaps a filled Contacts_New in for Contacts, so Contacts_New must exist or the rename
	 * throws. The drop has to come first because SQLite won't rename onto an existing table name.
	 * Afterwards no Contacts_New exists until recreateContactsNewTable runs.
	 */
	public static void replaceContactsTable(SQLiteDatabase db) {
		dropTable(db, "Contacts");
		db.execSQL("ALTER TABLE Contacts_New RENAME TO Contacts;");
	}

	/**
	 * IF EXISTS turns a missing table into a no-op rather than an error. The name is pasted into
	 * the SQL exactly as given.
	 */
	protected static void dropTable(SQLiteDatabase db, String tableName) {
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	/**
	 * Empties Contacts_New by dropping it and recreating it with the same columns as Contacts,
	 * ready to be filled and passed to replaceContactsTable. It works on the shared helper's
	 * database rather than one passed in.
	 */
	public static void recreateContactsNewTable() {
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		dropTable(db, "Contacts_New");
		db.execSQL("CREATE TABLE Contacts_New ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ContactID INTEGER, " + "DisplayName TEXT, " + "SortName TEXT, "
				+ "IsAppUser INTEGER," + "IsSystemContact INTEGER, " + "SocialStatus TEXT" + ");");
	}

	/**
	 * Upgrades reuse createTables, which only adds missing tables and columns, so existing rows
	 * survive a jump of one version or of several. Neither oldVersion nor newVersion is read.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
	
	/**
	 * Message_Brokers, Aliass and FriendlyNames are not in this list, so cleanDatabase keeps their
	 * rows and createTables then finds them present. Chats_Temp, left behind by the StyleID
	 * rebuild, is removed here.
	 */
	public static void dropAllTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS Recent_Calls");
		db.execSQL("DROP TABLE IF EXISTS Users");
		db.execSQL("DROP TABLE IF EXISTS Messages");
		db.execSQL("DROP TABLE IF EXISTS Chats");
		db.execSQL("DROP TABLE IF EXISTS Chats_Temp");
		db.execSQL("DROP TABLE IF EXISTS Groups");
		db.execSQL("DROP TABLE IF EXISTS Groups");
		db.execSQL("DROP TABLE IF EXISTS Groups");
		db.execSQL("DROP TABLE IF EXISTS LastUserUnfo");
		db.execSQL("DROP TABLE IF EXISTS HeaderId");
		db.execSQL("DROP TABLE IF EXISTS Style");
		db.execSQL("DROP TABLE IF EXISTS Horizon_Users");
		db.execSQL("DROP TABLE IF EXISTS Users_Contact_ID");
		db.execSQL("DROP TABLE IF EXISTS Adverts");
		db.execSQL("DROP TABLE IF EXISTS StickerSet");
		db.execSQL("DROP TABLE IF EXISTS Stickers");
		db.execSQL("DROP TABLE IF EXISTS Contacts");
		db.execSQL("DROP TABLE IF EXISTS Contacts_New");
		db.execSQL("DROP TABLE IF EXISTS UI_Highlights");
	}

	/**
	 * Looks the name up in sqlite_master as a bound argument; moveToFirst is true only when a
	 * matching table row exists. Any exception counts as not found, which makes createTables
	 * attempt the CREATE. The cursor is closed on every path.
	 */
	public static boolean tableExists(SQLiteDatabase db, String tableName) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM sqlite_master WHERE name = ? and type='table'",
					new String[] { tableName });
			return c.moveToFirst();
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null && c.isClosed() != true)
				c.close();
		}
	}
	/**
	 * Drops and then recreates, leaving empty tables with the current schema. A SQLException is
	 * logged and not rethrown, so callers can't tell whether the reset finished. Tables dropped
	 * before a failure stay dropped, because these statements run outside any transaction here.
	 */
	public static void cleanDatabase() {
		Session.logDebug(TAG, "Cleaning Db...");
		try {
			SQLiteDatabase db = DatabaseHelper.getInstance()
					.getWritableDatabase();
			dropAllTables(db);
			createTables(db);
			Session.logDebug(TAG, "Cleaned.");
		} catch (SQLException ex) {
			Session.logError(TAG, "DropDb Exception", ex);
		}
	}

	/**
	 * Runs in two phases. First, each table is created with its full current column list, but only
	 * if tableExists reports it missing, so a new install needs none of the later steps. Then each
	 * column added over time is probed, and a missing one is added with ALTER TABLE. Every step
	 * checks before it changes anything, so calling this again on an up-to-date database does
	 * nothing.
	 */
	public static void createTables(SQLiteDatabase db) {
		if (!tableExists(db, "Message_Brokers")) {
			db.execSQL("CREATE TABLE " + "Message_Brokers" + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "Type INTEGER, " + "UserExt INTEGER, " + "Details TEXT" + ");");
		}

		if (!tableExists(db, "Recent_Calls")) {
			db.execSQL("CREATE TABLE "
					+ "Recent_Calls"
					+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "Type INTEGER, "
					+ "Number TEXT, "
					+ "Date DATE DEFAULT CURRENT_TIMESTAMP, "
					+ "Duration INTEGER, Units INTEGER, Data_Used INTEGER" + ");");
		}

		if (!tableExists(db, "Users")) {
			db.execSQL("CREATE TABLE " + "Users" + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "Number TEXT" + ");");
		}

		if (!tableExists(db, "Aliass")) {
			db.execSQL("CREATE TABLE " + "Aliass" + " (Alias INTEGER, UserExt INTEGER);");
		}

		// SQLite accepts a foreign key to a table not yet created, so Messages can name Groups
		// even though Groups is made further down.
		if (!tableExists(db, "Messages")) {
			db.execSQL("CREATE TABLE "
					+ "Messages"
					+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "GroupID INTEGER, "
					+ "Direction INTEGER, "
					+ "Message TEXT, "
					+ "Type INTEGER, "
					+ "Date DATE DEFAULT CURRENT_TIMESTAMP, "
					+ "Data2 DATE DEFAULT CURRENT_TIMESTAMP, "
					+ "Status INT, "
					+ "Is_New INT, "
					+ "Reference TEXT, "
					+ "Reference2 TEXT, "
					+ "Cost INTEGER, "
					+ "MessageId INT, "
					+ "HeaderId INT, "
					+ "Is_CarbonCopy INT, "
					+ "AckCount INT, "
					+ "TTLTimeStamp DATE, "
					+ "LinkID TEXT, "
					+ "TTLDuration INTEGER, "
					+ "FOREIGN KEY" + " (GroupID)" + " REFERENCES" + " Groups" + "(_id)" + ");");
		}

		if (!tableExists(db, "LastUserUnfo")) {
			db.execSQL("CREATE TABLE "
					+ "LastUserUnfo"
					+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "UserInfo TEXT" + ");");
		}
		
		if (!tableExists(db, "HeaderId")) {
			db.execSQL("CREATE TABLE "
					+ "HeaderId (HeaderId INTEGER)" + ";");
		}

		// Matches the table built in the StyleID rebuild below. A change to this column list
		// belongs in both places, plus a matching column probe for existing installs.
		if (!tableExists(db, "Chats")) {
			db.execSQL("CREATE TABLE "
					+ "Chats"
					+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "UserID INTEGER, "
					+ "GroupID INTEGER, "
					+ "StyleID INTEGER, "
					+ "Date DATE DEFAULT CURRENT_TIMESTAMP, "
					+ "LatestSeenReceived DATE,"
					+ "NewTextMessages INTEGER, "
					+ "NewVoicemails INTEGER, "
					+ "UnsentMessages INTEGER, "
					+ "UseSMS INTEGER, FromLabel TEXT, PrettyName TEXT, UserPermissions TEXT"
					+ ", NewMetaDataSent INTEGER DEFAULT 1"
					+ ", IsPrivate INTEGER, "
					+ "TTLDuration INTEGER, "
					+ "FOREIGN KEY" + " (UserID)" + " REFERENCES" + " Users" + "(_id), "
					+ "FOREIGN KEY" + " (GroupID)" + " REFERENCES" + " Groups" + "(_id), "
					+ "FOREIGN KEY" + " (StyleID)" + "REFERENCES" + " Style" + "(_id)"
					+ ");");
		}

		if (!tableExists(db, "FriendlyNames")) {
			db.execSQL("CREATE TABLE "
					+ "FriendlyNames"
					+ " ("
					+ "UserExt TEXT, " + "FriendlyName TEXT "
					+ ");");
		}
		
		if (!tableExists(db, "Groups")) {
			db.execSQL("CREATE TABLE " + "Groups" + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "Number TEXT" + ");");
		}

		if (!tableExists(db, "Horizon_Users")) {
			db.execSQL("CREATE TABLE "
					+ "Horizon_Users"
					+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "Number TEXT, " + "Date TEXT, " + "Status INTEGER" + ");");
		}

		if (!tableExists(db, "Users_Contact_ID")) {
			db.execSQL("CREATE TABLE "
					+ "Users_Contact_ID"
					+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "ContactID INTEGER" + ");");
		}

		if (!tableExists(db, "Style")) {
			db.execSQL("CREATE TABLE Style ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "ConversationAvatar TEXT, "
					+ "ConversationListBackground TEXT, "
					+ "ConversationListTextColour TEXT, "
					+ "ConversationListBorderColour TEXT, "
					+ "ConversationBackground TEXT, "
					+ "ConversationTitlebarBackground TEXT, "
					+ "ConversationTitlebarTextColour TEXT, "
					+ "ConversationBubbleFromBackground TEXT, "
					+ "ConversationBubbleFromTextColour TEXT, "
					+ "ConversationBubbleToBackground TEXT, "
					+ "ConversationBubbleToTextColour TEXT, "
					+ "IncomingMessageTone TEXT, "
					+ "IncomingCallTone TEXT" + ");");
		}

		if (!tableExists(db, "Adverts")) {
			db.execSQL("CREATE TABLE "
					+ "Adverts"
					+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "fMessageID INTEGER, "
					+ "AdvertID INTEGER, "
					+ "Duration INTEGER, "
					+ "TotalBalance INTEGER, "
					+ "CurrentBalance INTEGER, "
					+ "BalanceUpdateTimestamp DATE DEFAULT CURRENT_TIMESTAMP, "
					+ "AdvertBanner TEXT, "
					+ "ExpirationDate DATE DEFAULT CURRENT_TIMESTAMP, "
					+ "LargeAdvertImage TEXT, "
					+ "FOREIGN KEY" + " (fMessageID)" + " REFERENCES" + " Messages" + "(_id)"
					+ ");");
		}
		
		if (!tableExists(db, "StickerSet")) {
			db.execSQL("CREATE TABLE "
					+ "StickerSet"
					+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "SticketSetID TEXT, "
					+ "Downloaded INT, "
					+ "Owned INT, "
					+ "JSON TEXT" 
					+ ");");
		}
		
		if (!tableExists(db, "Stickers")) {
			db.execSQL("CREATE TABLE "
					+ "Stickers"
					+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "StickerIDinSet TEXT, "
					+ "JSON TEXT, "
					+ "Date DATE DEFAULT CURRENT_TIMESTAMP, "
					+ "fStickerSetID TEXT, "
					+ "FOREIGN KEY" + " (fStickerSetID)" + " REFERENCES" + " StickerSet" + "(SticketSetID)"
					+ ");");
		}
		
		if (!tableExists(db, "Contacts")) {
			db.execSQL("CREATE TABLE " + "Contacts" + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "ContactID INTEGER, "
					+ "DisplayName TEXT, "
					+ "SortName TEXT, "
					+ "IsAppUser INTEGER,"
					+ "IsSystemContact INTEGER, "
					+ "SocialStatus TEXT" + ");");
		}
		
		// Has the same columns as Contacts, which replaceContactsTable relies on when it renames
		// one to the other.
		if (!tableExists(db, "Contacts_New")) {
			db.execSQL("CREATE TABLE " + "Contacts_New" + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "ContactID INTEGER, "
					+ "DisplayName TEXT, "
					+ "SortName TEXT, "
					+ "IsAppUser INTEGER,"
					+ "IsSystemContact INTEGER, "
					+ "SocialStatus TEXT" + ");");
		}
		
		if (!tableExists(db, "UI_Highlights")) {
			db.execSQL("CREATE TABLE " + "UI_Highlights" + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "uiId INTEGER, "
					+ "BadgeType INTEGER, "
					+ "Received DATE" + ");");
		}
		
		//Ifs to execute db changes
		try {
			// A SELECT naming a missing column fails when rawQuery compiles it, and the catch then
			// adds the column. The probe on NewTextMessages alone decides all three columns, so
			// they are treated as missing together.
			db.rawQuery("SELECT NewTextMessages from Chats", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Chats ADD COLUMN NewTextMessages INTEGER");
			db.execSQL("ALTER TABLE Chats ADD COLUMN NewVoicemails INTEGER");
			db.execSQL("ALTER TABLE Chats ADD COLUMN UnsentMessages INTEGER");
		}
		
		try {
			db.rawQuery("SELECT Reference2 from Messages", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Messages ADD COLUMN Reference2 TEXT");
		}
		
		try {
			// Duration stands for all three call columns here, just as NewTextMessages does for
			// Chats above.
			db.rawQuery("SELECT Duration from Recent_Calls", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Recent_Calls ADD COLUMN Duration INTEGER");
			db.execSQL("ALTER TABLE Recent_Calls ADD COLUMN Units INTEGER");
			db.execSQL("ALTER TABLE Recent_Calls ADD COLUMN Data_Used INTEGER");
		}
		
		try {
			db.rawQuery("SELECT UseSMS from Chats", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Chats ADD COLUMN UseSMS INTEGER");
		}
		
		try {
			db.rawQuery("SELECT FromLabel from Chats", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Chats ADD COLUMN FromLabel TEXT");
		}
		
		try {
			db.rawQuery("SELECT Date from Horizon_Users", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Horizon_Users ADD COLUMN Date TEXT");
		}
		
		// StyleID is not added with ALTER. Instead Chats is renamed to Chats_Temp, recreated and
		// refilled; an error in that step is logged and rethrown, so the upgrade's transaction
		// rolls back and the old Chats is kept.
		try {
			db.rawQuery("SELECT StyleID from Chats", null).close();
		}
		catch (Exception e){
			try {
				db.execSQL("ALTER TABLE Chats RENAME TO Chats_Temp");
				db.execSQL("CREATE TABLE " + "Chats" + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "UserID INTEGER, " + "GroupID INTEGER, "
						+ "StyleID INTEGER, "
						+ "Date DATE DEFAULT CURRENT_TIMESTAMP, "
						+ "LatestSeenReceived DATE,"
						+ "NewTextMessages INTEGER, "
						+ "NewVoicemails INTEGER, "
						+ "UnsentMessages INTEGER, "
						+ "UseSMS INTEGER, FromLabel TEXT, PrettyName TEXT, UserPermissions TEXT"
						+ ", NewMetaDataSent INTEGER DEFAULT 1" 
						+ ", IsPrivate INTEGER, "
						+ "TTLDuration INTEGER, "
						+ "FOREIGN KEY" + " (UserID)"
						+ " REFERENCES" + " Users" + "(_id), "
						+ "FOREIGN KEY" + " (GroupID)"
						+ " REFERENCES" + " Groups" + "(_id), " 
						+ "FOREIGN KEY" + " (StyleID)"
						+ "REFERENCES" + " Style" + "(_id)"
						+ ");");
				// Copies rows with their _id values kept, so existing chat ids don't change.
				// StyleID is set to null, and columns not named take their defaults:
				// NewMetaDataSent reads 1, while LatestSeenReceived, PrettyName and the rest are
				// null. The probes for NewTextMessages, UseSMS and FromLabel must run first, since
				// this SELECT reads those columns from Chats_Temp.
				db.execSQL("INSERT INTO Chats (_id, UserID, GroupID, StyleID, Date, NewTextMessages, NewVoicemails, UnsentMessages, UseSMS, FromLabel) SELECT _id, UserID, GroupID, null, Date, NewTextMessages, NewVoicemails, UnsentMessages, UseSMS, FromLabel FROM Chats_Temp");
			} catch (Exception ex) {
				Session.logError(TAG, "Something happens: ", ex);
				throw ex;
			}
		}
		
		try {
			db.rawQuery("SELECT Status from Horizon_Users", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Horizon_Users ADD COLUMN Status INTEGER");
		}
		
		try {
			db.rawQuery("SELECT Data2 from Messages", null).close();
		}
		catch (Exception e){
			// The column gets neither the DATE type nor the CURRENT_TIMESTAMP default that a
			// freshly created Messages table has, so existing rows read null.
			db.execSQL("ALTER TABLE Messages ADD COLUMN Data2 NULL");
		}
		
		try {
			// A Chats rebuilt above already has this column, as it does IsPrivate, TTLDuration and
			// LatestSeenReceived. So only older tables that already had StyleID reach these
			// ALTERs.
			db.rawQuery("SELECT NewMetaDataSent from Chats", null).close();
		}
		catch (Exception e){
			// Existing rows take the default, so every old chat reads NewMetaDataSent = 1, the
			// same as a new row would.
			db.execSQL("ALTER TABLE Chats ADD COLUMN NewMetaDataSent INTEGER DEFAULT 1");
		}
		
		try {
			db.rawQuery("SELECT LargeAdvertImage from Adverts", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Adverts ADD COLUMN LargeAdvertImage TEXT");
		}
		
		try {
			db.rawQuery("SELECT Downloaded from StickerSet", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE StickerSet ADD COLUMN Downloaded INTEGER");
		}
		
		try {
			db.rawQuery("SELECT AckCount from Messages", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Messages ADD COLUMN AckCount INTEGER");
		}
		
		try {
			db.rawQuery("SELECT Is_CarbonCopy from Messages", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Messages ADD COLUMN Is_CarbonCopy INTEGER");
		}
		
		try {
			db.rawQuery("SELECT HeaderId from Messages", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Messages ADD COLUMN HeaderId INTEGER");
		}
		
		try {
			db.rawQuery("SELECT MessageId from Messages", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Messages ADD COLUMN MessageId INTEGER");
		}
		
		try {
			db.rawQuery("SELECT IsPrivate from Chats", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Chats ADD COLUMN IsPrivate INTEGER");
		}
		
		try {
			db.rawQuery("SELECT TTLTimeStamp from Messages", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Messages ADD COLUMN TTLTimeStamp DATE");
		}
		
		try {
			db.rawQuery("SELECT LinkID from Messages", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Messages ADD COLUMN LinkID TEXT");
		}
		
		try {
			db.rawQuery("SELECT TTLDuration from Chats", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Chats ADD COLUMN TTLDuration INTEGER");
		}
		
		try {
			db.rawQuery("SELECT TTLDuration from Messages", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Messages ADD COLUMN TTLDuration INTEGER");
		}
		
		try {
			db.rawQuery("SELECT Owned from StickerSet", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE StickerSet ADD COLUMN Owned INTEGER");
		}
		
		try {
			db.rawQuery("SELECT LatestSeenReceived from Chats", null).close();
		}
		catch (Exception e){
			db.execSQL("ALTER TABLE Chats ADD COLUMN LatestSeenReceived DATE");
		}
	}
}
