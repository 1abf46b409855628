package com.peltadex.android.horizoncalllibrary.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetPurchaseRequestTest
{
	private Activity activity;

	@Before
	public void setUp()
	{
		Session.init(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void aPaidReplyGivesCode200AndTheBalanceLeftWithoutADialog() throws Exception
	{
		SetPurchaseRequest request = new SetPurchaseRequest(activity, "def456", false);
		request.parseResponse(new JSONObject(
				"{\"creditbalance\":4.01,\"code\":200,\"displayMessage\":\"Bought\",\"systemMessage\":\"OK\"}"));
		ShadowLooper.idleMainLooper();

		assertEquals(200, request.responseCode);
		assertEquals(4.01, request.balance, 0.0001);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aRefusedReplyShowsTheServersMessage() throws Exception
	{
		SetPurchaseRequest request = new SetPurchaseRequest(activity, "def456", false);
		request.parseResponse(new JSONObject(
				"{\"creditbalance\":0.5,\"code\":402,\"displayMessage\":\"Not enough credit\",\"systemMessage\":\"NoCredit\"}"));
		ShadowLooper.idleMainLooper();

		assertEquals(402, request.responseCode);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Not enough credit",
				((TextView) dialog.findViewById(ResourceIds.IdRes.textViewMessage)).getText().toString());
	}
}
