/*
 * Shows, hides or fills in a notification badge view for one UI element, using the UI_Highlights
 * table. doInBackground passes its string arguments to updateBadge. updateBadge first deletes
 * every row for the element whose BadgeType differs from the element's most recently received row,
 * then counts the remaining rows and reads their type. The result is applied on the UI thread: the
 * badge is hidden when the types do not match, or shown as a number or a small dot. For two
 * element ids, the matching tab badge is also hidden.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.support.TabOrder;

public class BadgeUpdateTask extends BaseActivityTask
{
    private static final String logTag = BadgeUpdateTask.class.getName();

    /**
     * The view that this task shows or hides; it is also cast to TextView when the requested badge
     * type is "2".
     */
    private final View badgeView;
    private Activity activity;

    public BadgeUpdateTask(final Activity activity, final View view)
    {
        super(activity, false);
        this.activity = activity;
        this.badgeView = view;
    }

    // args[0] holds "uiId:badgeType"; the badge view is passed to the constructor
    protected String updateBadge(final String... args)
    {
        // One variable serves both queries, so the finally block can close whichever cursor is
        // still open after an exception.
        Cursor c = null;
        try
        {
            final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

            // An argument without a colon makes tmp[1] throw, and a non-numeric id makes parseLong
            // throw; both are caught below, logged, and leave the view unchanged.
            final String[] tmp = args[0].split(":");
            final String uiId = tmp[0];
            final String badgeType = tmp[1];
            // only a numeric id is put into the SQL below
            final long uiIdValue = Long.parseLong(uiId);

            // remove all but latest Notification Badge
            c = db.rawQuery("DELETE FROM UI_Highlights WHERE uiId = " + uiIdValue + " AND BadgeType != " +
                    "(SELECT BadgeType FROM UI_Highlights WHERE uiId = " + uiIdValue +
                            " ORDER BY Received DESC LIMIT 1);",
                    null);
            // rawQuery only runs its statement when the cursor is first moved, so moveToFirst is
            // what makes the DELETE take effect.
            c.moveToFirst();
            c.close();

            TextView textBadge = null;
            // Only a request for type "2" gets a TextView to write into; for any other requested
            // type, text stays null and only the visibility changes.
            if (badgeType.equals("2"))
            {
                textBadge = (TextView) this.badgeView;
            }

            // After the DELETE, every remaining row for this id has the newest row's type, so the
            // ungrouped BadgeType column is the same whichever row SQLite returns. Example: types
            // 2, 3, 3 with a 3 newest leave two rows, so count is 2 and type is 3.
            c = db.rawQuery("SELECT COUNT(*), BadgeType FROM UI_Highlights " +
                    "WHERE uiId = " + uiIdValue, null);
            c.moveToFirst();
            final int count = c.getInt(0);

            // With no rows left, nothing is changed and the view keeps its current visibility.
            if (count > 0 && activity != null)
            {
                // hide the badge unless the stored type matches the requested one
                // (a stored type 3 also matches a request for type 2)
                final int type = c.getInt(1);
                // Example: stored 2 with request "3" hides the badge; stored 3 with request "2" or
                // "3", or stored 2 with request "2", shows it.
                if (type != Integer.parseInt(badgeType) && !(type == 3 &&
                        Integer.parseInt(badgeType) == 2))
                {
                    // View changes are posted with runOnUiThread because Android views may only be
                    // touched on the UI thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (badgeView != null)
                            {
                                badgeView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                else
                {
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final TextView text = textBadge;
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (badgeView != null)
                            {
                                badgeView.setVisibility(View.VISIBLE);
                                if (type == 3 && text != null)
                                {
                                    text.setText(String.valueOf(count));

                                    // Counts of two or more digits, such as 10, are drawn at text
                                    // size 10.
                                    if (count > 9)
                                    {
                                        text.setTextSize(10f);
                                    }

                                    if (AppContext.context != null)
                                    {
                                        text.setBackground(AppContext.context.getResources()
                                                .getDrawable(ResourceIds.DrawableRes.badge_red_dot));
                                    }
                                }
                                else if (text != null)
                                {
                                    // Any other stored type shows an empty small dot instead of a
                                    // number.
                                    text.setText("");

                                    if (AppContext.context != null)
                                    {
                                        text.setBackground(AppContext.context.getResources()
                                                .getDrawable(ResourceIds.DrawableRes.badge_red_dot_small));
                                    }
                                }

                                // For uiId "7" the badge on the tab at TabOrder's recents position
                                // is hidden, and for "9" the badge at its conversations position.
                                if (uiId.equals("7"))
                                {
                                    ((TextView) AppContext.tabHost.getTabWidget().getChildAt(
                                            TabOrder.getInstance().getRecentsTab()).findViewById(
                                                    ResourceIds.IdRes.textViewBadge)).setVisibility(View.GONE);
                                }
                                else if (uiId.equals("9"))
                                {
                                    ((TextView) AppContext.tabHost.getTabWidget().getChildAt(
                                            TabOrder.getInstance().getConversationsTab()).findViewById(
                                                    ResourceIds.IdRes.textViewBadge)).setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }

        }
        catch (final Exception e)
        {
            Session.logDebug(logTag, "Failed to update NewItem Badges " + e);
        }
        finally
        {
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        // The result is always null; the only effect is on the view.
        return null;
    }

    @Override
    protected Object doInBackground(final Object... params)
    {
        // The cast succeeds only when the task was started with an array created as String[].
        return updateBadge((String[]) params);
    }
}
