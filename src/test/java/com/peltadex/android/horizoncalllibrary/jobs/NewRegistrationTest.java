package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.NewRegisterActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new user registers on the library's screen: number, then the code from the SMS, then a name. */
@RunWith(RobolectricTestRunner.class)
public class NewRegistrationTest extends RestJobFixture
{
	@Test
	public void aNumberIsRegisteredActivatedWithItsCodeAndNamed() throws Exception
	{
		open(AppContext.class); // the library's home, from which registration opens
		NewRegisterActivity screen = open(NewRegisterActivity.class);
		screen.findViewById(R.id.buttonRegister).performClick(); // the landing page, then the number
		settle();

		((EditText) screen.findViewById(R.id.editTextNumber)).setText("7700900401");
		((ToggleButton) screen.findViewById(R.id.toggleButtonAgree)).setChecked(true);
		((TextView) screen.findViewById(R.id.textViewCountryCode)).setText("44");
		screen.findViewById(R.id.buttonNext).performClick();
		settle();

		List<String> sms = app.GetSms("447700900401");
		String code = sms.get(sms.size() - 1).replaceFirst(".*webtoken=", "");
		EditText codeField = (EditText) screen.findViewById(R.id.editTextCode);
		screen.findViewById(R.id.buttonNext).performClick(); // an empty code is refused on the spot
		assertEquals(screen.getString(R.string.Error_Reg_Code_Too_Short), ShadowToast.getTextOfLatestToast());
		codeField.setText(code);
		screen.findViewById(R.id.buttonNext).performClick();
		settle();

		assertEquals(447700900401L, Settings2.getLong(SettingKey.UserExt)); // activated: the account's credentials are stored
		assertTrue(Settings2.getBoolean(SettingKey.AlreadyConfigured));
		((EditText) screen.findViewById(R.id.editTextFriendlyName)).setText("Ann");
		screen.findViewById(R.id.buttonEnterApp).performClick();
		assertEquals("Ann", Settings2.getString(SettingKey.FriendlyName));
		assertTrue(Settings2.getBoolean(SettingKey.HasEnteredDetails));
		assertTrue(screen.isFinishing());
	}
}
