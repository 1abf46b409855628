package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.StickerStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sticker store lists the server's sets for a registered user and previews one. */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreTest extends RestJobFixture
{
	@Test
	public void theStoreListsTheServersStickerSetsAndPreviewsOne() throws Exception
	{
		Use(Provision("447700900421"));
		open(AppContext.class);
		StickerStoreActivity store = open(StickerStoreActivity.class);
		settle();

		ListView sets = (ListView) store.findViewById(R.id.listViewStickerSets);
		assertTrue(sets.getAdapter() != null && sets.getAdapter().getCount() > 0);
		assertTrue(store.findViewById(R.id.relativeLayoutNoStickers).getVisibility() != View.VISIBLE);

		// A set touched in the list is previewed in place of the list.
		sets.getAdapter().getView(sets.getAdapter().getCount() - 1, null, sets).performClick();
		settle();
		assertEquals(View.VISIBLE, store.findViewById(R.id.PreviewLayout).getVisibility());
		assertEquals(View.GONE, sets.getVisibility());
	}
}
