package com.peltadex.android.horizoncalllibrary.layout;

/**
 * Base of the screens that show one contact (ContactHistoryActivity): a statistics-reporting
 * activity; each subclass sets its own activityType.
 */
public class ContactView extends StatisticsActivity {
}
