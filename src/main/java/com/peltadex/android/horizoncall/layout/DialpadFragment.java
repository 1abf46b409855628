/*
 * Runs a phone dialpad screen. Each key plays a tone sample from a SoundPool, sends DTMF through
 * CallActivity when a call is active, and edits the number held in a shared AbbeyContactFilter
 * view. The Call button sends the typed text to one of four places: the in-progress call screen,
 * one of three digit-prefix settings commands, or a new call once login, credit and country-code
 * checks pass. The filter view and the Call button are static, so UpdateCallButton can restyle the
 * button from other threads through a static Handler. Several actions close the dialpad by
 * removing this fragment from the activity's fragment manager once they have handed off.
 */
package com.peltadex.android.horizoncall.layout;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.AbbeyContactFilter;
import com.peltadex.android.horizoncall.support.StartType;

public class DialpadFragment extends android.support.v4.app.Fragment {

	/**
	 * Cap on typed characters enforced in KeypadPress; a press on a 20-character entry still sends
	 * DTMF but adds nothing.
	 */
	protected int maxDialledDigits = 20;

	/**
	 * Static so the static Handler-driven methods and every instance share the one filter view set
	 * in onCreateView, which holds the typed number.
	 */
	protected static AbbeyContactFilter ContactFilter = null;

	/**
	 * Sample IDs returned by SoundPool.load in onCreate; dtmf10 is the star tone and dtmf11 the
	 * hash tone, matching the codes HandleDTMF sends.
	 */
	protected int dtmf0, dtmf1, dtmf2, dtmf3, dtmf4, dtmf5, dtmf6, dtmf7, dtmf8, dtmf9, dtmf10, dtmf11, voice_quality, toggle,
			delete;
	protected static String Text_Call;
	protected static String Text_Back;
	protected final static int CharNumberOffset = 48;// '0' value
	protected static String AdUrl;
	/**
	 * Static and null until the first onCreateView; UpdateCallButton uses the null check to skip
	 * restyling before the view exists.
	 */
	protected static Button buttonCall = null;
	protected SoundPool sounds;
	protected int soundPriority = 1;
	protected int callQuality;

	/**
	 * Digit prefixes that KeypadCall treats as settings commands instead of numbers; none is a
	 * prefix of another, so at most one branch matches.
	 */
	protected static final String CommandEchoSettings = "00003246";
	protected static final String CommandDtxSuppress = "0000389";
	protected static final String CommandCallPrefs = "00007733";

	/**
	 * Does nothing before onCreate has built the pool.
	 */
	protected void PlaySound(int soundId) {
		if (sounds != null) {
			sounds.play(soundId, 1, 1, 1, 0, 1f);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialpad, container, false);

		Button button1 = (Button) v.findViewById(R.id.button1);
		Button button2 = (Button) v.findViewById(R.id.button2);
		Button button3 = (Button) v.findViewById(R.id.button3);
		Button button4 = (Button) v.findViewById(R.id.button4);
		Button button5 = (Button) v.findViewById(R.id.button5);
		Button button6 = (Button) v.findViewById(R.id.button6);
		Button button7 = (Button) v.findViewById(R.id.button7);
		Button button8 = (Button) v.findViewById(R.id.button8);
		Button button9 = (Button) v.findViewById(R.id.button9);
		Button buttonAst = (Button) v.findViewById(R.id.buttonAsterisk);
		Button button0 = (Button) v.findViewById(R.id.button0);
		Button buttonHash = (Button) v.findViewById(R.id.buttonHash);
		Button buttonAdd = (Button) v.findViewById(R.id.buttonAddPerson);
		buttonCall = (Button) v.findViewById(R.id.buttonCall);
		Button buttonErase = (Button) v.findViewById(R.id.buttonErase);

		DialpadFragment.ContactFilter = (AbbeyContactFilter) v.findViewById(R.id.viewAbbeyContactFilter);
		DialpadFragment.ContactFilter.AllowTouchPhoneNumber(false);

		button1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PlaySound(dtmf1);
				KeypadPress('1');
			}
		});

		button2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PlaySound(dtmf2);
				KeypadPress('2');
			}
		});

		button3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PlaySound(dtmf3);
				KeypadPress('3');
			}
		});

		button4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PlaySound(dtmf4);
				KeypadPress('4');
			}
		});

		button5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PlaySound(dtmf5);
				KeypadPress('5');
			}
		});

		button6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PlaySound(dtmf6);
				KeypadPress('6');
			}
		});

		button7.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PlaySound(dtmf7);
				KeypadPress('7');
			}
		});

		button8.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PlaySound(dtmf8);
				KeypadPress('8');
			}
		});

		button9.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PlaySound(dtmf9);
				KeypadPress('9');
			}
		});

		buttonAst.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PlaySound(dtmf10);
				KeypadPress('*');
			}
		});

		// Returning true consumes the long press, so the click listener does not also fire and
		// only one star is entered.
		buttonAst.setOnLongClickListener(new OnLongClickListener() {

			public boolean onLongClick(View v) {
				PlaySound(dtmf10);
				KeypadPress('*');
				return true;
			}
		});

		button0.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PlaySound(dtmf0);
				KeypadPress('0');
			}
		});

		buttonHash.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Hash is the only key gated on login; outside a call it also acts as a send key
				// for entries of three or more characters.
				if (Session.IsLoggedIn() == false) {
					MainActivity.ShowMessageWithOk(DialpadFragment.this, "", MainActivity.Error_Login);
				} else if (Session.IsCallInProgress()) {
					PlaySound(dtmf11);
					KeypadPress('#');
				} else {
					String numberDialled = ContactFilter.GetText();

					// An empty entry or a lone "#" grows by one hash, e.g. "#" becomes "##". Any
					// other entry shorter than three characters, or one starting with "##" such as
					// "##5", is left unchanged and nothing is sent.
					if (numberDialled.equalsIgnoreCase("") || numberDialled.equalsIgnoreCase("#")) {
						PlaySound(dtmf11);
						KeypadPress('#');
					} else if (numberDialled.length() >= 3 && numberDialled.startsWith("##") == false) {
						// Call type 2 tells the country-code prompt the request came from the hash
						// key; when no prompt is needed the text goes to
						// MainActivity.ShowMessageActivity and the dialpad closes.
						if (PromptForCountryCode(v, numberDialled, 2) == false) {
							MainActivity.ShowMessageActivity(numberDialled, StartType.NONE, null, null,
									StartType.ANONYMOUS_OFF);
							DialpadFragment.this.getActivity().getSupportFragmentManager().beginTransaction()
								.remove(DialpadFragment.this).commit();
						}
					}
				}
			}
		});

		buttonAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				KeypadAddContact(ContactFilter.GetText(), v);
			}
		});

		buttonCall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				KeypadCall(ContactFilter.GetText(), v);
			}
		});

		buttonErase.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				KeypadErase();
			}
		});

		// Long press on zero enters '+' only; the true return stops the '0' click from also being
		// added.
		button0.setOnLongClickListener(new OnLongClickListener() {

			public boolean onLongClick(View v) {
				KeypadPress('+');
				return true;
			}
		});

		// Long press on erase clears the whole entry, unlike a click, which removes one character
		// and plays the delete sound.
		buttonErase.setOnLongClickListener(new OnLongClickListener() {

			public boolean onLongClick(View arg0) {
				ContactFilter.SetText("");
				return true;
			}
		});
		
		v.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
            	//Stop any popups firing up behind the fragment
            }
        });

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdUrl = this.getResources().getString(R.string.ad_url);
		Text_Call = this.getResources().getString(R.string.Text_Call);
		Text_Back = this.getResources().getString(R.string.Text_Back);

		// Up to five samples can play at once on the music stream, and the hardware volume keys
		// are pointed at that same stream so they change tone loudness.
		sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		dtmf0 = sounds.load(getActivity(), R.raw.dtmf_0, soundPriority);
		dtmf1 = sounds.load(getActivity(), R.raw.dtmf_1, soundPriority);
		dtmf2 = sounds.load(getActivity(), R.raw.dtmf_2, soundPriority);
		dtmf3 = sounds.load(getActivity(), R.raw.dtmf_3, soundPriority);
		dtmf4 = sounds.load(getActivity(), R.raw.dtmf_4, soundPriority);
		dtmf5 = sounds.load(getActivity(), R.raw.dtmf_5, soundPriority);
		dtmf6 = sounds.load(getActivity(), R.raw.dtmf_6, soundPriority);
		dtmf7 = sounds.load(getActivity(), R.raw.dtmf_7, soundPriority);
		dtmf8 = sounds.load(getActivity(), R.raw.dtmf_8, soundPriority);
		dtmf9 = sounds.load(getActivity(), R.raw.dtmf_9, soundPriority);
		dtmf10 = sounds.load(getActivity(), R.raw.dtmf_10, soundPriority);
		dtmf11 = sounds.load(getActivity(), R.raw.dtmf_11, soundPriority);
		voice_quality = sounds.load(getActivity(), R.raw.voice_quality, soundPriority);
		toggle = sounds.load(getActivity(), R.raw.toggle, soundPriority);
		delete = sounds.load(getActivity(), R.raw.number_delete, soundPriority);
	}

	// This is the Handler for the main UI thread...
	final static Handler updateHandler = new Handler() {
		// Message contents are ignored; every message just reruns ChangeCallButtonText.
		public void handleMessage(Message msg) {
			ChangeCallButtonText();
		}
	};

	// Update the Call button from a non UI thread!
	public static void UpdateCallButton() {
		if (buttonCall != null) {
			try {
				// An empty Message is enough because handleMessage ignores it; posting through the
				// handler moves the button change off the calling thread.
				Message msg = new Message();
				updateHandler.sendMessage(msg);
			} catch (Exception e) {
				Session.logMessage("KeypadActivity", "Exception updating screen.", e);
			}
		}
	}

	/**
	 * Reads the call state on each run and picks the in-call or idle background, so repeated calls
	 * give the same result; buttonCall must already be set.
	 */
	protected static void ChangeCallButtonText() {
		// Buttons have to be updated from UI thread only
		if (Session.IsCallInProgress()) {
			buttonCall.setBackgroundResource(R.layout.dialpad_incall);
		} else {
			buttonCall.setBackgroundResource(R.layout.dialpad_call);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		String lastNumberDialled = Session.GetLastNumberDialled();
		// Null and empty both leave the current entry as it is.
		if (lastNumberDialled != null && lastNumberDialled.equals("") == false) {
			ContactFilter.SetText(lastNumberDialled);
		}

		Session.isCallMode = true;

		ChangeCallButtonText();

		// Reloaded on every resume so a quality value changed elsewhere is read before
		// ShowCallQuality runs.
		callQuality = Preferences.getInt(Preference.CallQuality);
		ShowCallQuality();
	}

	protected void ShowCallQuality() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Frees the loaded samples; the sample IDs in the dtmf fields no longer refer to anything
		// after this.
		sounds.release();
		super.onDestroy();
	}

	/**
	 * Maps the key to the DTMF code passed to CallActivity: digits to 0-9, star to 10, hash to 11,
	 * and plus to nothing.
	 */
	protected void HandleDTMF(char digit) {
		Integer charVal;
		if (digit == '*') {
			charVal = 10;
		} else if (digit == '#') {
			charVal = 11;
		} else if (digit == '+') {
			return;
		} else {
			// Subtracting the '0' code point turns a digit character into its value, e.g. '7' (55)
			// minus 48 gives 7.
			charVal = digit - CharNumberOffset;
		}

		// Outside a call the code is computed and dropped, so dialing only edits the text.
		if (Session.IsCallInProgress()) {
			CallActivity.SendDTMF(charVal);
		}
	}

	protected void KeypadPress(char digit) {
		// DTMF is sent before the length check, so a key press during a call reaches the call even
		// when the entry is full.
		HandleDTMF(digit);
		if (DialpadFragment.ContactFilter.GetText().length() < maxDialledDigits)
			DialpadFragment.ContactFilter.InsertChar(digit);
	}

	protected void KeypadErase() {
		PlaySound(delete);
		DialpadFragment.ContactFilter.RemoveChar();
	}

	protected void KeypadCall(String numberDialled, View v) {
		// With no connectivity nothing further happens in this method.
		if (Session.CheckConnectivity(getActivity()) == false) {
		} else {
			// In a call this brings the call screen back, and the checks below do not run.
			if (Session.IsCallInProgress()) {
				// Switch to call screen
				Intent intent = new Intent(v.getContext(), CallActivity.class);
				// The intent carries ResumeCall set to true, and the dialpad is removed after
				// CallActivity is started.
				intent.putExtra("ResumeCall", true);
				startActivity(intent);
				getActivity().getSupportFragmentManager().beginTransaction()
					.remove(this).commit();
				return;
			}

			// Entries shorter than three characters are ignored; the settings commands are checked
			// before login, so they work while logged out.
			if (DialpadFragment.ContactFilter.GetText().length() >= 3) {
				if (numberDialled.startsWith(CommandDtxSuppress)) {
					// Configure Digital Voice & delay (hidden functionality!!)
					String dtxValue = numberDialled.replace(CommandDtxSuppress, "");
					if (dtxValue.equals("")) {
						DialpadFragment.ContactFilter.SetText(Integer.toString(Preferences
								.getInt(Preference.DtxSkip)));
					} else {
						// Only a value that parses as an int is saved; in every case the entry is
						// rewritten to show the stored value.
						try {
							// Try to parse value as int
							int numericValue = Integer.parseInt(dtxValue);

							// Save value and update on screen
							Preferences.setInt(Preference.DtxSkip, numericValue);
							DialpadFragment.ContactFilter.SetText(dtxValue);
						} catch (NumberFormatException e) {
							// Not numeric, leave value at previous setting!
							DialpadFragment.ContactFilter.SetText(Integer.toString(Preferences
									.getInt(Preference.DtxSkip)));
						}
					}
				}
				else if (numberDialled.startsWith(CommandEchoSettings)) {
					// Show echo and audio settings (hidden functionality!!)
					String seperator = ";";
					Boolean echoCancel;
					echoCancel = Preferences.getBoolean(Preference.EchoCancel);
					int echoCancelInt = echoCancel ? 1 : 0;

					int echoTailLength = Preferences.getInt(Preference.EchoTailLength);
					int echoDelayBufferSize = Preferences
							.getInt(Preference.EchoDelayBufferSize);
					int profileID = Preferences.getInt(Preference.AudioProfile);

					// Four values joined by semicolons, e.g. echo cancel on, tail 64, buffer 3 and
					// profile 2 show as "1;64;3;2".
					String stringValueToShow = echoCancelInt + seperator + echoTailLength
							+ seperator + echoDelayBufferSize + seperator + profileID;
					DialpadFragment.ContactFilter.SetText(stringValueToShow);
				}
				else if (numberDialled.startsWith(CommandCallPrefs)) {
					// Configure call preferences (hidden functionality!!)
					String callPrefsValue = numberDialled.replace(CommandCallPrefs, "");
					if (callPrefsValue.equals("")) {
						DialpadFragment.ContactFilter.SetText(Integer.toString(Preferences
								.getInt(Preference.CallPrefs)));
					} else {
						try {
							// Try to parse value as int
							int numericValue = Integer.parseInt(callPrefsValue);

							// Save value and update on screen
							Preferences.setInt(Preference.CallPrefs, numericValue);
							DialpadFragment.ContactFilter.SetText(callPrefsValue);
						} catch (NumberFormatException e) {
							// Not numeric, leave value at previous setting!
							DialpadFragment.ContactFilter.SetText(Integer.toString(Preferences
									.getInt(Preference.CallPrefs)));
						}
					}
				}
				else {
					// Normal Call
					if (Session.IsLoggedIn() == false) {
						MainActivity.ShowMessageWithOk(DialpadFragment.this, "", MainActivity.Error_Login);
					} else if (ServerHub.userInfo.IsOutOfCallCredit()) {
						MainActivity.ShowMessageWithOk(DialpadFragment.this, "", AppStrings.Error_Out_Of_Credit);
					} else {
						// Check if the country code is set before making a call
						if (PromptForCountryCode(v, numberDialled, 1) == false) {
							MainActivity.CreateCall(getActivity(), numberDialled,true);

							// Saved so onResume can refill the entry when the dialpad is shown
							// again.
							Session.SetLastNumberDialled(DialpadFragment.ContactFilter.GetText());
							getActivity().getSupportFragmentManager().beginTransaction()
								.remove(this).commit();
						}
					}
				}
			}
		}
	}

	protected boolean PromptForCountryCode(View v, String numberDialled, int callType) {
		boolean bIsPromptForCountryCode = false;
		// Zero is treated as no country code chosen yet.
		int code = Preferences.getInt(Preference.CountryCode);

		if (code == 0) // if country code is not set pop up message asking user
						// for their country
		{
			bIsPromptForCountryCode = true;
			MainActivity.ShowMessageAskForCountryCode(getActivity(),callType);
			// The number is stored in ServerHub.callDetails before true is returned, which tells
			// the caller not to go on itself.
			ServerHub.callDetails.SetPhoneNumber(numberDialled);
		}

		return bIsPromptForCountryCode;
	}

	protected void KeypadAddContact(String numberDialled, View v) {
		// Does nothing while a call is in progress.
		if (Session.IsCallInProgress() == false) {
			// Marks the contacts as changed before the insert screen opens.
			Session.contactsChanged = true;
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, numberDialled);
			// The insert screen opens only when some app can handle the intent, and the dialpad
			// closes only in that case.
			if (MainActivity.CanHandleIntent(intent)) {
				startActivityForResult(intent, Session.PICK_CONTACT_CODE);
				getActivity().getSupportFragmentManager().beginTransaction()
					.remove(this).commit();
			}
		}
	}

}
