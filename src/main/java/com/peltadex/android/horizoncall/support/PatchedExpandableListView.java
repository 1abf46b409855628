package com.peltadex.android.horizoncall.support;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView patched for the IndexOutOfBoundsException that ListView's dispatchDraw
 * can throw when the adapter's data shrinks between a change and the next layout pass (e.g. a
 * group collapsed or a list refilled while drawing). The skipped frame is drawn again after that
 * layout pass.
 */
public class PatchedExpandableListView extends ExpandableListView
{
	public PatchedExpandableListView(Context context)
	{
		super(context);
	}

	public PatchedExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PatchedExpandableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		try
		{
			super.dispatchDraw(canvas);
		}
		catch (IndexOutOfBoundsException e)
		{
			// Nothing is drawn for this frame.
		}
	}
}
