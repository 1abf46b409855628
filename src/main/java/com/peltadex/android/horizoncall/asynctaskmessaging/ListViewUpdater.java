package com.peltadex.android.horizoncall.asynctaskmessaging;

import android.view.View;
import android.widget.ExpandableListView;

import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncall.viewprofile.ConfigureView;

import java.util.ArrayList;

/**
 * Lets an upload or record task redraw its own row in the message list.
 */
public interface ListViewUpdater {
    public void UpdateRowView(int first, int last);
    public void ResetRowView();
    public void UpdateMessage();

    /**
     * Redraws one child row of an expandable list (the library's conversations list) with the
     * given profiles. The group and child positions find the row, so rowId only names it; a row
     * that is collapsed or scrolled off screen is left alone.
     */
    public static void updateChild(long rowId, ExpandableListView list, int groupPosition, int childPosition,
            ArrayList<BaseViewProfile> profiles) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        if (flat >= 0 && row != null) {
            new ConfigureView(row, profiles).Run();
        }
    }
}
