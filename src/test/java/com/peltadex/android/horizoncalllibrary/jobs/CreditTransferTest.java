package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppSettings;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.network.Registrar;
import com.peltadex.android.horizoncalllibrary.support.ActionType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A user gives credit to the other user of a conversation; more than the user has moves nothing. */
@RunWith(RobolectricTestRunner.class)
public class CreditTransferTest extends RestJobFixture
{
	private static void transfer(MessagesActivity screen, String amount) throws Exception
	{
		screen.findViewById(R.id.linearLayoutOptionTransfer).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextValue)).setText(amount);
		dialog.findViewById(R.id.buttonConfirm).performClick();
		settle();
	}

	private static float balance(JSONObject user) throws Exception
	{
		Registrar.register(user.getLong("Cli"), true, false, AnalyticsEvent.None);
		return AppSettings.current.getCreditBalance();
	}

	@Test
	public void creditMovesToTheOtherUserAndMoreThanTheBalanceIsRefused() throws Exception
	{
		JSONObject giver = Provision("447700900471");
		JSONObject taker = Provision("447700900472");
		Settings2.setBoolean(SettingKey.UsingPushNotifications, true); // registrations below are plain refreshes
		Settings2.setBoolean(SettingKey.SendTypingAndSeenSet, true);
		Use(taker);
		float takerBalance = balance(taker);
		Use(giver);
		float giverBalance = balance(giver);
		Settings2.setBoolean(SettingKey.AlreadyConfigured, true);
		Session.refreshIdentity(); // as provisioning leaves it: an activated account
		open(AppContext.class);
		AppContext.openConversation("+" + taker.getString("Cli"), ActionType.MESSAGE, null, null);
		ActivityController<MessagesActivity> conversation = Robolectric.buildActivity(MessagesActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		MessagesActivity screen = conversation.get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutOptionTransfer).getVisibility()); // the account may transfer

		transfer(screen, String.valueOf(giverBalance + 1));
		assertEquals(giverBalance, balance(giver), 0.001);

		transfer(screen, "0.53");
		assertEquals(giverBalance - 0.53, balance(giver), 0.05); // less the message's data charge
		Use(taker);
		assertEquals(takerBalance + 0.53, balance(taker), 0.001);
		conversation.pause().stop().destroy();
	}
}
