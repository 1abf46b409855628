package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.NewRegisterActivity;
import com.peltadex.android.horizoncalllibrary.layout.ReregisterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A user moves an account to this device with its number and PIN; a wrong PIN stores nothing. */
@RunWith(RobolectricTestRunner.class)
public class ReregisterTest extends RestJobFixture
{
	private static void reregister(ReregisterActivity screen, String number, String pin) throws Exception
	{
		((EditText) screen.findViewById(R.id.editTextNumber)).setText(number);
		((EditText) screen.findViewById(R.id.editTextPin)).setText(pin);
		screen.findViewById(R.id.buttonReregister).performClick();
		settle();
	}

	@Test
	public void theAccountIsStoredWithANewTerminalAndAWrongPinIsRefused() throws Exception
	{
		JSONObject user = Provision("447700900441");
		open(AppContext.class);
		NewRegisterActivity start = open(NewRegisterActivity.class); // the registration's first page offers re-registration
		start.findViewById(R.id.buttonReregister).performClick();
		assertEquals(ReregisterActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		ReregisterActivity screen = open(ReregisterActivity.class);

		reregister(screen, "447700900441", "1" + user.getLong("Pin"));
		assertFalse(Settings2.getLong(SettingKey.UserExt) == 447700900441L);
		assertFalse(screen.isFinishing());
		Dialog refusal = ShadowDialog.getLatestDialog();
		assertEquals("The number or the PIN is wrong.", ((TextView) refusal.findViewById(R.id.textViewMessage)).getText().toString());
		refusal.findViewById(R.id.buttonConfirm).performClick();

		reregister(screen, "447700900441", String.valueOf(user.getLong("Pin")));
		assertEquals(447700900441L, Settings2.getLong(SettingKey.UserExt));
		assertEquals(user.getLong("Pin"), Settings2.getLong(SettingKey.UserPIN));
		assertFalse(user.getString("TerminalId").equals(Settings2.getString(SettingKey.TerminalID))); // a terminal of its own
		assertTrue(Settings2.getBoolean(SettingKey.AlreadyConfigured));
		assertTrue(screen.isFinishing());
	}
}
