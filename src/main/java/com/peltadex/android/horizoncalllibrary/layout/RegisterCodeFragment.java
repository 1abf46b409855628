/*
 * Drives the registration step where the user enters the code sent by SMS. The views and resource
 * strings are held in static fields, so the static helpers (showResendButton, showCountdown,
 * setCodeText) can update the screen from outside once onCreateView has filled them in. Before
 * that they do nothing. onCreateView wires the listeners and starts the countdown through
 * NewRegisterActivity. Next submits a CodeSubmitTask, which opens step three once provisioning
 * completes. Resend runs a ResendCodeTask, which restarts the countdown. In no-SMS mode without
 * the forgotten-PIN path, the code inputs are hidden and a message is posted to
 * NewRegisterActivity after one second.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.peltadex.android.horizoncalllibrary.ResourceIds.AnimRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IntegerRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.tasks.ActivationTask;
import com.peltadex.android.horizoncalllibrary.tasks.RegisterTask;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The Class RegisterCodeFragment.
 */
public class RegisterCodeFragment extends Fragment
{

    /** The code edit text. */
    protected static EditText codeEditText;

    /** The resend code text. */
    protected static TextView resendCodeText;

    /** The back text. */
    protected static TextView backText;

    /** The countdown text. */
    protected static TextView countdownText;

    /** The code sent text. */
    protected static TextView codeSentText;

    /** The next button. */
    protected static Button nextButton;

    /** The advert flipper. */
    protected static ViewFlipper advertFlipper;

    /** The resend code layout. */
    protected static LinearLayout resendCodeLayout;

    /** The countdown layout. */
    protected static LinearLayout countdownLayout;

    /** The next button label. */
    protected static String nextButtonLabel;

    /** The enter code hint. */
    protected static String enterCodeHint;

    /** The enter code here hint. */
    protected static String enterCodeHereHint;

    /** The resend label. */
    protected static String resendLabel;

    /** The sms sent text. */
    protected static String smsSentText;

    /** The countdown finished text. */
    protected static String countdownFinishedText;

    /** The seconds text. */
    protected static String secondsText;

    /** The code layout. */
    protected static RelativeLayout codeLayout;

    /** The key image. */
    protected static ImageView keyImage;

    /** The min code size. */
    protected static int minCodeSize;

    /** The max code size. */
    protected static int maxCodeSize;

    /** The Constant magic. */
    protected final static int magic = ByteBuffer.wrap(new byte[] { (byte) 0x00, (byte) 0x01, (byte) 0x04, (byte) 0xCF }).getInt();

    /** The skip sms flag. */
    private static boolean skipSmsFlag = false;

    /**
     * Show resend button.
     */
    public static void showResendButton()
    {
        // Only resendCodeLayout is tested, as the sign that onCreateView has assigned the static
        // views. The other views are assigned in that same pass.
        if (resendCodeLayout != null)
        {
            countdownText.setText(countdownFinishedText);
            // Re-enables both resend entry points: the resend text and the countdown layout each
            // have a click listener that calls resendCode.
            resendCodeText.setEnabled(true);
            resendCodeLayout.setVisibility(View.VISIBLE);
            countdownLayout.setEnabled(true);
        }
    }

    /**
     * Show countdown.
     * 
     * @param millisUntilFinished
     *            the millis until finished
     */
    public static void showCountdown(long millisUntilFinished)
    {
        if (resendCodeLayout != null)
        {
            // During the countdown both resend entry points are disabled and the resend layout is
            // hidden, so no resend can start until showResendButton runs.
            resendCodeLayout.setVisibility(View.INVISIBLE);
            // Whole seconds by integer division: 45,900 ms shows as 45 followed by secondsText.
            countdownText.setText((millisUntilFinished / 1000) + secondsText);
            resendCodeText.setEnabled(false);
            countdownLayout.setEnabled(false);
        }
    }

    /**
     * Sets the code text.
     * 
     * @param text
     *            the new code text
     */
    public static void setCodeText(String text)
    {
        // Does nothing before onCreateView has assigned codeEditText.
        if (codeEditText != null)
        {
            codeEditText.setText(text);
        }
    }

    /**
     * Sets the skip sms flag.
     * 
     * @param skipSMS
     *            the new skip sms
     */
    public static void setSkipSms(boolean skipSMS)
    {
        // Static, so the flag outlives any single fragment instance. resendCode passes it on
        // before each resend.
        skipSmsFlag = skipSMS;
    }

    /**
     * Default constructor.
     */
    public RegisterCodeFragment()
    {

    }

    /**
     * The Class ResendCodeTask.
     */
    protected class ResendCodeTask extends RegisterTask
    {

        /**
         * Instantiates a new resend code task.
         * 
         * @param phoneNumber
         *            the phone number
         * @param countryCode
         *            the country code
         * @param userExt
         *            the user ext
         */
        public ResendCodeTask(String phoneNumber, String countryCode, String userExt)
        {
            // getActivity() is read from the enclosing fragment at construction, so the task must
            // be built while the fragment is attached.
            super(getActivity(), phoneNumber, countryCode, userExt);
        }

        /* (non-Javadoc)
         * @see com.peltadex.android.horizoncalllibrary.tasks.RegisterTask#onRegistered()
         */
        @Override
        protected void onRegistered()
        {
            // Restarts the resend countdown once RegisterTask reports that registration went
            // through.
            NewRegisterActivity.startCountdown();
        }
    }

    /**
     * The Class CodeSubmitTask.
     */
    protected class CodeSubmitTask extends ActivationTask
    {

        /**
         * Instantiates a new code submit task.
         * 
         * @param code
         *            the code
         * @param countryCode
         *            the country code
         * @param userExt
         *            the user ext
         */
        public CodeSubmitTask(String code, String countryCode, String userExt)
        {
            // The code argument is not always typed text: in no-SMS mode without a forgotten PIN,
            // the Next handler passes the country code followed by the extension.
            super(getActivity(), code, countryCode, userExt);
        }

        /* (non-Javadoc)
         * @see com.peltadex.android.horizoncalllibrary.tasks.ActivationTask#onProvisioned()
         */
        @Override
        protected void onProvisioned()
        {
            ((NewRegisterActivity) getActivity()).showRegisterThree(true);
        }
    }

    /**
     * Resend code.
     */
    protected void resendCode()
    {
        // Country code and extension are read from Settings2 on every resend, so each resend uses
        // whatever the earlier step stored. The phone number comes from
        // NewRegisterActivity.pendingPhone.
        String countryCode = String.valueOf(Settings2.getInt(SettingKey.CountryCode));
        String userExt = String.valueOf(Settings2.getLong(SettingKey.UserExt));
        ResendCodeTask resendTask = new ResendCodeTask(NewRegisterActivity.pendingPhone, countryCode, userExt);

        // The skip-SMS flag goes through a static setter on the task class, so it has to be set
        // before Execute runs.
        ResendCodeTask.setForgotPassword(skipSmsFlag);
        resendTask.Execute();
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(LayoutRes.register_2, container, false);

        // Resource values are copied into static fields so the static helpers and anonymous
        // listeners can reach them. minCodeSize gates the Next button and maxCodeSize becomes the
        // input length cap.
        minCodeSize = getActivity().getResources().getInteger(IntegerRes.Preference_Min_Reg_Code_Size);
        maxCodeSize = getActivity().getResources().getInteger(IntegerRes.Preference_Max_Reg_Code_Size);
        nextButtonLabel = getActivity().getResources().getString(StringRes.Text_Registration_2_Button_Next);
        enterCodeHint = getActivity().getResources().getString(StringRes.Text_Registration_2_Hint_Enter_Code);
        enterCodeHereHint = getActivity().getResources().getString(StringRes.Text_Registration_2_Hint_Enter_Code_Here);
        resendLabel = getActivity().getResources().getString(StringRes.Text_Registration_2_Button_Resend);
        smsSentText = getActivity().getResources().getString(StringRes.Text_Registration_2_SMS_Sent);
        countdownFinishedText = getActivity().getResources().getString(StringRes.Text_Registration_2_Countdown_Finished);
        secondsText = getActivity().getResources().getString(StringRes.Text_Timer_Seconds);

        advertFlipper = (ViewFlipper) view.findViewById(IdRes.viewFlipperAdverts);
        // The flipper slides new pages in from the right and old ones out to the left.
        advertFlipper.setInAnimation(getActivity(), AnimRes.flipper_slide_in_right);
        advertFlipper.setOutAnimation(getActivity(), AnimRes.flipper_slide_out_left);

        codeEditText = (EditText) view.findViewById(IdRes.editTextCode);
        resendCodeText = (TextView) view.findViewById(IdRes.textViewResendCode);
        backText = (TextView) view.findViewById(IdRes.textViewBack);
        countdownText = (TextView) view.findViewById(IdRes.textViewCountdown);
        codeSentText = (TextView) view.findViewById(IdRes.textViewCodeSent);
        nextButton = (Button) view.findViewById(IdRes.buttonNext);
        codeLayout = ((RelativeLayout) view.findViewById(IdRes.relativeLayoutCode));
        keyImage = (ImageView) view.findViewById(IdRes.imageViewKey);
        resendCodeLayout = (LinearLayout) view.findViewById(IdRes.linearLayoutResendCode);
        countdownLayout = (LinearLayout) view.findViewById(IdRes.linearLayoutCountdown);

        // The resend text and the countdown layout both trigger a resend. Their enabled state is
        // toggled by showCountdown and showResendButton.
        resendCodeText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                resendCode();
            }
        });

        countdownLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                resendCode();
            }
        });

        // Three cases. No-SMS without a forgotten PIN hides every code-entry view. No-SMS with a
        // forgotten PIN shows them explicitly. Otherwise the visibility defined in the layout is
        // left as is.
        if (Settings2.getBoolean(SettingKey.RegisterWithNoSms) && !Settings2.getBoolean(SettingKey.RegisteredWithForgottenPin))
        {
            codeEditText.setVisibility(View.GONE);
            resendCodeText.setVisibility(View.GONE);
            countdownText.setVisibility(View.GONE);
            codeSentText.setVisibility(View.GONE);
            countdownLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.GONE);
            keyImage.setVisibility(View.GONE);
        }
        else if (Settings2.getBoolean(SettingKey.RegisterWithNoSms) && Settings2.getBoolean(SettingKey.RegisteredWithForgottenPin))
        {
            codeEditText.setVisibility(View.VISIBLE);
            resendCodeText.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.VISIBLE);
            codeSentText.setVisibility(View.VISIBLE);
            countdownLayout.setVisibility(View.VISIBLE);
            codeLayout.setVisibility(View.VISIBLE);
            keyImage.setVisibility(View.VISIBLE);
        }

        // Starts the countdown every time the view is created, including when the user returns
        // here from step one.
        NewRegisterActivity.startCountdown();

        // Back returns to step one; showRegisterOne gets false.
        backText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ((NewRegisterActivity) getActivity()).showRegisterOne(false);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String code = codeEditText.getText().toString();
                boolean noSMS = Settings2.getBoolean(SettingKey.RegisterWithNoSms);

                // The minimum length is enforced only when SMS is used. In no-SMS mode even an
                // empty field submits.
                if (code.length() < minCodeSize && !noSMS)
                {
                    NewRegisterActivity.showToast(getActivity(), StringRes.Error_Reg_Code_Too_Short);
                }
                else
                {
                    String countryCode = String.valueOf(Settings2.getInt(SettingKey.CountryCode));
                    String userExt = String.valueOf(Settings2.getLong(SettingKey.UserExt));

                    String phoneNumber = code;
                    // Without SMS and without the forgotten-PIN path, the typed value is replaced
                    // by country code followed by extension: 44 and 7700 give 447700.
                    if (noSMS && !Settings2.getBoolean(SettingKey.RegisteredWithForgottenPin))
                    {
                        phoneNumber = countryCode + userExt;
                    }

                    // On success, onProvisioned moves the activity to step three.
                    CodeSubmitTask codeSubmitTask = new CodeSubmitTask(phoneNumber, countryCode, userExt);
                    codeSubmitTask.Execute();
                }
            }
        });

        codeEditText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // Button state follows the text length on every edit. A code of exactly
                // minCodeSize characters enables Next and shows its label; anything shorter
                // disables it and shows the enter-code hint.
                if (s.length() >= minCodeSize)
                {
                    nextButton.setEnabled(true);
                    nextButton.setText(nextButtonLabel);
                }
                else
                {
                    nextButton.setEnabled(false);
                    nextButton.setText(enterCodeHint);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });

        // Sets the initial button state for text already present when the view is built, since
        // afterTextChanged only fires on later edits.
        if (codeEditText.getText().toString().length() >= minCodeSize)
        {
            nextButton.setEnabled(true);
            nextButton.setText(nextButtonLabel);
        }
        else
        {
            nextButton.setEnabled(false);
            nextButton.setText(enterCodeHint);
        }

        // Replaces any filters set in the layout with a single length cap, so input stops at
        // maxCodeSize characters.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxCodeSize);
        codeEditText.setFilters(filters);

        // Same condition as the hide branch above. A one-shot background scheduler posts an empty
        // Message to NewRegisterActivity.performClickHandler after one second. shutdown still lets
        // the already-scheduled task run, then releases the thread.
        if (Settings2.getBoolean(SettingKey.RegisterWithNoSms) && !Settings2.getBoolean(SettingKey.RegisteredWithForgottenPin))
        {
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.schedule(new Runnable()
            {
                public void run()
                {
                    NewRegisterActivity.performClickHandler.sendMessage(Message.obtain());
                }
            }, 1, TimeUnit.SECONDS);
            scheduler.shutdown();
        }

        return view;
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // A stored phone number fills the code field. The TextWatcher then updates the Next button
        // for it as well.
        if (StringUtils.isNotEmpty(NewRegisterActivity.phoneNumber))
        {
            codeEditText.setText(NewRegisterActivity.phoneNumber);
        }

        String userExt = String.valueOf(Settings2.getLong(SettingKey.UserExt));
        String countryCode = String.valueOf(Settings2.getInt(SettingKey.CountryCode));
        // Builds plus, country code and extension (44 and 7700 give +447700). This becomes the
        // format argument of smsSentText, which onCreateView has already loaded.
        String phoneNumber = String.format("+%s%s", countryCode, userExt);
        String text = String.format(smsSentText, phoneNumber);
        codeSentText.setText(text);
    }
}
