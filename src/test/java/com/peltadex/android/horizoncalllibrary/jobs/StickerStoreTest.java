package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.StickerStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sticker store lists the server's sets for a registered user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class StickerStoreTest extends RestJobFixture
{
	@Test
	public void theStoreListsTheServersStickerSets() throws Exception
	{
		Use(Provision("447700900421"));
		open(AppContext.class);
		StickerStoreActivity store = open(StickerStoreActivity.class);
		settle();

		ListView sets = (ListView) store.findViewById(R.id.listViewStickerSets);
		assertTrue(sets.getAdapter() != null && sets.getAdapter().getCount() > 0);
		assertTrue(store.findViewById(R.id.relativeLayoutNoStickers).getVisibility() != View.VISIBLE);
	}
}
