/*
 * Rebuilds the app's contact table from the device contacts provider, then reloads the in-memory
 * contacts and refreshes the screens that show them. onPreExecute sets IsRebuildingDb.
 * doInBackground calls doRebuild, which holds a static lock while buildContactTable copies each
 * visible contact into the table and contactsHelper reloads. finishRebuild then starts a bulk
 * contact check or marks contact sync inactive, stores whether the database is available, clears
 * IsRebuildingDb and refreshes the contacts and dialpad lists. Failures inside the build are
 * recorded in buildFailed rather than thrown.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.PhoneNumberHelper;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.SettingsMainActivity;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class RebuildContactsTask extends ExecutorCompatTask
{
    private static final String                   logTag           = RebuildContactsTask.class.getName();
    protected static final Uri                    contactsUri      = ContactsContract.Contacts.CONTENT_URI;
    protected static String[]                     contactFilterArgs = null;
    /**
     * Index 0 is read as the contact id and index 1 as its display name in buildContactTable.
     */
    private static final String[]                 contactProjection = { "_id", "display_name" };
    /**<code>syncLock</code> used to prevent multiple rebuilds from happening at once.*/
    private static Object                         syncLock         = new Object();

    /**<code>uploadContacts</code> If true, a bulk contact check is started after the rebuild when uploading is allowed. */
    protected boolean                             uploadContacts      = false;
    /**<code>refreshAfterRebuild</code> If true, the app context is refreshed after the rebuild when uploading is not allowed.*/
    protected boolean                             refreshAfterRebuild = false;
    /**<code>buildFailed</code> Set when building the contact table did not complete.*/
    private boolean                               buildFailed         = false;

    /**
     * Rebuilds the internal contact cache.
     *
     * @param refresh
     *            If true, the app context is refreshed after the rebuild when uploading is not allowed.
     *
     * @param upload
     *            If true, a bulk contact check is started after the rebuild when uploading is allowed.
     */
    public RebuildContactsTask(final boolean refresh, final boolean upload)
    {
        refreshAfterRebuild = refresh;
        uploadContacts = upload;
        Session.logDebug(logTag, "RebuildContactsTask called.");
    }

    /**
     * Holds the static syncLock for both steps, so rebuilds from any instance run one at a time.
     * It returns false when the reload throws, and otherwise true unless the build recorded a
     * failure.
     */
    protected Boolean doRebuild(final Void... params)
    {
        // only allow one rebuild process at a time, prevent others from stacking up
        synchronized (syncLock)
        {
            buildContactTable();
            try
            {
                AppContext.contactsHelper.reload();
            }
            catch (final Exception e)
            {
                Session.logDebug(logTag, "Contacts reload exception " + e);
                return false;
            }
        }
        return !buildFailed;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the pattern then
     * removes: "José" becomes "Jose".
     */
    public String stripDiacritics(String in) {
        String res = in;
        res = Normalizer.normalize(res, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        res = pattern.matcher(res).replaceAll("");
        return res;
    }
    public void buildContactTable()
    {
        DatabaseHelper.recreateContactsNewTable();
        Session.logDebug(logTag, "Building Contact Table...");

        // Without an activity there is no content resolver to query, so only the log entry is
        // written and buildFailed stays false.
        if (AppContext.getActivity() != null)
        {   //select all from the CP
            // LIKE "%%" matches every non-null display name; rows with a null name are left out by
            // SQL's LIKE.
            final String[] contactSelectionArgs = { "%%" };
            Cursor c1junk = null;
            try
            {
                DatabaseHelper.recreateContactsNewTable();
                Session.setContactsRebuilding(true);
                // Only contacts in a visible group are read, ordered by name without regard to
                // case.
                c1junk = AppContext.getActivity().getContentResolver().query(contactsUri,
                        contactProjection, "in_visible_group='1' AND display_name LIKE ?", contactSelectionArgs,
                        "display_name COLLATE NOCASE ASC");
                final Cursor c1 = c1junk;
                if (c1 != null)
                {
                    while (c1.moveToNext())
                    {
                        final long id = c1.getLong(0);
                        final String fname = c1.getString(1);
                        String formattedNumber = "";
                        // A name that looks like a phone number is stored in formatted form, or as
                        // an empty string if formatting throws; any other name is used as is.
                        if (PhoneNumberHelper.isPhoneNumber(fname)) {
                            try
                            {
                                formattedNumber = PhoneNumberHelper.formatNumber(fname);
                            }
                            catch (final net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination e)
                            {
                            }
                        } else  {
                            formattedNumber = fname;
                        }
                        final boolean isFavorite = Session.isFavorite(id);
                        // The text passed as the third argument has diacritics removed, while the
                        // display name passed second is kept unchanged.
                        Session.addContact(id, fname, stripDiacritics(formattedNumber), isFavorite);
                    }
                }
                // Runs even when the query returned no cursor, committing whatever was added.
                Session.commitContacts();
                Session.logDebug(logTag, "Contact builder finished...");

            }
            catch (final Exception sc)
            {
                Session.logDebug(logTag, "Contact cursor exception " + sc);
                // Recorded rather than thrown, so doRebuild can still reload and then report
                // false.
                buildFailed = true;
            } finally
            {
                if (c1junk != null && !c1junk.isClosed())
                {
                    c1junk.close();
                }

                // The sync animation is stopped on the UI thread after every attempt, whether it
                // failed or not, and a NoClassDefFoundError there is only logged.
                AppContext.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // kill the animating loader icon
                            SettingsMainActivity.clearSyncAnimation();
                        }
                        catch (final NoClassDefFoundError r)
                        {
                            Session.logDebug(logTag, "Failed to stop animation. " + r);
                        }
                    }
                });
            }
        }
        else
        {
            Session.logDebug(logTag, "Activity was null");
        }
    }

    protected void finishRebuild(final Boolean result)
    {
        super.onPostExecute(result);

        // An upload check starts only when this task was asked to upload, the
        // AllowedUploadContacts setting is on and CallManager.rebuildFlag is clear; otherwise
        // contact sync is marked inactive.
        if (uploadContacts && Settings2.getBoolean(SettingKey.AllowedUploadContacts) && !CallManager.rebuildFlag)
        {
            new BulkContactCheckerTask(AppContext.context, false, false, null).Execute(new String[0]);
        }
        else
        {
            Session.setContactSyncActive(false);
        }

        // The flag is cleared after it has been checked, so it suppresses the upload for a single
        // rebuild only.
        CallManager.rebuildFlag = false;

        // The context refresh happens only when uploads are not allowed, so it never runs
        // alongside the upload check.
        if (refreshAfterRebuild && !Settings2.getBoolean(SettingKey.AllowedUploadContacts))
        {
            AppContext.onContactsRebuilt();
        }

        // Boolean.TRUE.equals treats a null result as false.
        Settings2.set(SettingKey.IsContactDbAvailable, Boolean.TRUE.equals(result));
        // Pairs with onPreExecute, which set the flag to true before the rebuild.
        Settings2.set(SettingKey.IsRebuildingDb, false);

        ContactsFragment.resetAndSearch();

        DialpadFragment.refreshAdapter();
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // The cast succeeds only for a Void[] array or null.
        return doRebuild((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        finishRebuild((Boolean) result);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        Settings2.set(SettingKey.IsRebuildingDb, true);
    }
}
