package com.peltadex.android.horizoncall.asynctaskmessaging;

/**
 * Lets an upload or record task redraw its own row in the message list.
 */
public interface ListViewUpdater {
    public void UpdateRowView(int first, int last);
    public void ResetRowView();
    public void UpdateMessage();
}
