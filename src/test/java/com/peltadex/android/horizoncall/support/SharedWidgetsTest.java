package com.peltadex.android.horizoncall.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's EditTextWithDelete and PatchedExpandableListView, which the library's messaging,
 * conversations and dialpad layouts use too.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedWidgetsTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private static void layOut(View view)
	{
		view.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 600);
	}

	private static void tapAt(View view, float x)
	{
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 20, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 20, 0));
	}

	@Test
	public void deleteIconShowsWithTextAndATapOnItClearsTheText()
	{
		EditTextWithDelete edit = new EditTextWithDelete(context);
		assertNull(edit.getCompoundDrawables()[2]);

		edit.setText("hello");
		assertNotNull(edit.getCompoundDrawables()[2]);
		layOut(edit);

		// A tap on the text itself leaves it.
		tapAt(edit, 10);
		assertEquals("hello", edit.getText().toString());

		tapAt(edit, 395);
		assertEquals("", edit.getText().toString());
		assertNull(edit.getCompoundDrawables()[2]);
	}

	@Test
	public void expandingAGroupShowsItsChildRows()
	{
		List<Map<String, String>> groups = Arrays.asList(Collections.singletonMap("name", "Group A"),
				Collections.singletonMap("name", "Group B"));
		List<List<Map<String, String>>> children = Arrays.asList(
				Arrays.asList(Collections.singletonMap("name", "Ann"), Collections.singletonMap("name", "Bob")),
				Collections.singletonList(Collections.singletonMap("name", "Cy")));
		String[] from = { "name" };
		int[] to = { android.R.id.text1 };

		PatchedExpandableListView list = new PatchedExpandableListView(context);
		list.setAdapter(new SimpleExpandableListAdapter(context, groups, android.R.layout.simple_expandable_list_item_1,
				from, to, children, android.R.layout.simple_list_item_1, from, to));
		layOut(list);
		assertEquals(2, list.getCount());

		assertTrue(list.expandGroup(0));
		layOut(list);
		assertTrue(list.isGroupExpanded(0));
		assertFalse(list.isGroupExpanded(1));
		assertEquals(4, list.getCount());
		assertEquals(Collections.singletonMap("name", "Bob"), list.getItemAtPosition(2));
	}
}
