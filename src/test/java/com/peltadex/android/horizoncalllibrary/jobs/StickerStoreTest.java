package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.StickerStoreActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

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

	/** Buys the set named in the store's list as the user does: its price button, then the question's confirm button. */
	private static void buy(StickerStoreActivity store, String name) throws Exception
	{
		ListView sets = (ListView) store.findViewById(R.id.listViewStickerSets);
		for (int i = 0; i < sets.getChildCount(); i++)
		{
			View item = sets.getChildAt(i);
			TextView setName = (TextView) item.findViewById(R.id.textViewSetName);
			if (setName != null && setName.getText().toString().equals(name))
				item.findViewById(R.id.imageViewStatus).performClick();
		}
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonConfirm).performClick();
		settle();
	}

	@Test
	@Config(qualifiers = "h2000dp") // the whole list on the screen, as the user scrolls to it
	public void aSetBoughtInTheStoreIsDownloadedAndAPurchaseBeyondTheCreditIsRefused() throws Exception
	{
		app.startCredit = 60;
		Use(Provision("447700900431"));
		open(AppContext.class);
		StickerStoreActivity store = open(StickerStoreActivity.class);
		settle();

		buy(store, "Animals");
		assertEquals(1, Session.getStickerSetDownloaded("animal"));
		assertTrue(DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "Stickers", "fStickerSetID=?", new String[] { "animal" }) > 0);
		assertEquals(0.1f, AppSettings.current.getCreditBalance(), 0.001);

		buy(store, "Planes");
		assertEquals(0, Session.getStickerSetDownloaded("planes"));
		assertEquals(0.1f, AppSettings.current.getCreditBalance(), 0.001);
	}
}
