/*
 * Finds the on-screen view of a list row by its database id and restyles it with a list of view
 * profiles. GetRowView scans the list's visible adapter positions, reading the id from column 0 of
 * each item's Cursor, and turns a matching position into a child index. DrawRow passes that view
 * to ConfigureView and does nothing when the row is not visible.
 */
package com.peltadex.android.horizoncall.asynctaskmessaging;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncall.viewprofile.ConfigureView;

import java.util.ArrayList;

public class ListViewHelper {
    
    private static final String logTag = ListViewHelper.class.getName();
    
    public static View GetRowView(long rowId, ListView listViewMessages, int first, int last) throws IllegalArgumentException
    {
        View returnView = null;
        
        if (listViewMessages == null) {
            throw new IllegalArgumentException("ListView cannot be null when getting row view.");
        }
        
        // The first and last arguments are overwritten by the list's current visible range, so the
        // values callers stored have no effect here.
        first = listViewMessages.getFirstVisiblePosition();
        last = listViewMessages.getLastVisiblePosition();
        
        for (int i = first; i <= last; i++) {
            // Each item is a Cursor (a MergeCursor in the app's message list) whose column 0
            // holds the row id.
            Cursor cursor = (Cursor)listViewMessages.getItemAtPosition(i);
            long id = cursor.getLong(0);
            if (rowId == id ){
                // Children are indexed from the first visible position. With first at 12 and a
                // match at 15, child 3 is returned.
                int row = i - first;
                returnView = listViewMessages.getChildAt(row);
                return returnView;
            }
        }
        
        return null;
    }

    public static void DrawRow(long rowId, ListView listViewMessages, int first, int last, ArrayList<BaseViewProfile> conversationProfiles) {
        // A null list throws here, outside the try below, so the exception reaches the caller.
        // Only IllegalArgumentException from ConfigureView is caught and logged.
        View rowView = ListViewHelper.GetRowView(rowId, listViewMessages, first, last);
        
        if (rowView != null) {
            try {
                ConfigureView configureConversationView = new ConfigureView(rowView, conversationProfiles);
                configureConversationView.Run();
            } catch (IllegalArgumentException ex) {
                Session.logMessage(logTag, "Tried to configure a null view...", ex);
            }
        }
    }


}
