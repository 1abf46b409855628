/*
 * Runs the phone-number step of registration. It picks the country from a manual choice, the SIM
 * or a default, and fills the number from stored settings or the device line number. A submit
 * button starts a RegisterTask, and its label and enabled state follow the typed number and a
 * resend countdown. The views and strings are static so that static methods called from outside,
 * such as updateTimer and resetNextButton, can reach the latest created view. onCreateView must
 * run before onResume and before those static methods do anything, since it binds the views and
 * the TelephonyManager. A registered task stores the number, marks registration in progress and
 * moves the activity to step two.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.OkDialog;
import com.peltadex.android.horizoncalllibrary.tasks.AutoProvisionTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegisterFragment extends Fragment
{
    /**
     * Static views point at the most recently created fragment view and stay null until the first
     * onCreateView.
     */
    protected static TextView countryNameView;
    protected static TextView countryCodeView;

    protected static TextView numberCountryCodeView;
    protected static TextView viewEulaView;
    protected static EditText phoneNumberField;
    protected static EditText documentNumberField;

    protected static Button nextButton;

    protected static String submitText;
    protected static String enterPhoneHint;
    protected static String secondsText;

    /**
     * Numbers up to this length have "+" stripped before the country code prefix is removed in
     * selectCountry.
     */
    protected static int maxLocalNumberLength = 16;

    protected static boolean documentNumberRequired = false;

    /**
     * Default only; onCreateView replaces it with the Preference_Min_Phone_Number_Size integer
     * resource.
     */
    protected static int minPhoneNumberSize = 7;

    protected TelephonyManager telephonyManager;
    protected RelativeLayout locationLayout;
    protected RelativeLayout documentNumberLayout;

    protected ToggleButton agreeToggle;

    protected List<String> countryCodes = new ArrayList<String>();
    protected List<String> countryNames = new ArrayList<String>();
    protected List<String> countryIsoCodes = new ArrayList<String>();

    protected ViewFlipper advertFlipper;

    private static final String TAG = RegisterFragment.class.getName();

    protected static int defaultCountryIndex = 0;
    /**
     * -1 means no country has been chosen by index; onResume then falls back to the SIM or stored
     * country.
     */
    protected static int selectedCountryIndex = -1;

    private static boolean forgottenPin = false;

    /**
     * Only records the index; the labels change on the next onResume.
     */
    public static void setSelectedCountry(int index)
    {
        selectedCountryIndex = index;
    }

    /**
     * Shows whole seconds left, for example 45900 ms gives "45" followed by secondsText. The
     * button is disabled while the entered number or code differs from the stored one, and enabled
     * while they match. Does nothing before a view exists.
     */
    public static void updateTimer(long millisUntilFinished)
    {
        if(nextButton != null)
        {
            long seconds = millisUntilFinished / 1000;
            nextButton.setText(seconds + secondsText);

            if(isDetailsChanged())
            {
                nextButton.setEnabled(false);
            }
            else
            {
                nextButton.setEnabled(true);
            }
        }
    }

    /**
     * Runs an AutoProvisionTask for the given country code and extension with no extra arguments.
     */
    private void verifyUser(String countryCode, String userExt)
    {
        AutoProvisionTask autoProvisionTask = new AutoProvisionTask(getActivity(), countryCode, userExt);
        autoProvisionTask.Execute(new String[0]);
    }

    public static void setForgottenPin(boolean flag)
    {
        forgottenPin = flag;
    }

    /**
     * Restores the submit label and enables the button; a no-op until a view has been created.
     */
    public static void resetNextButton()
    {
        if(nextButton != null)
        {
            nextButton.setText(submitText);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Compares the on-screen country code and number with the stored CountryCode and UserExt as
     * strings. With nothing stored both read as "0", so any typed number other than "0" counts as
     * changed.
     */
    protected static boolean isDetailsChanged()
    {
        String providedCountryCode = countryCodeView.getText().toString();
        String providedPhone = phoneNumberField.getText().toString();

        String currentCountryCode = String.valueOf(Settings2.getInt(SettingKey.CountryCode));
        String currentPhone = String.valueOf(Settings2.getLong(SettingKey.UserExt));

        return !providedPhone.equalsIgnoreCase(currentPhone) || !providedCountryCode.equalsIgnoreCase(currentCountryCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(ResourceIds.LayoutRes.register_1, container, false);

        // Registration preferences from resources are copied into Settings2 each time the view is
        // created, so later code reads them from settings.
        boolean registerWithNoSms = (getActivity().getResources().getBoolean(ResourceIds.BoolRes.Preference_Register_With_No_Sms));
        boolean mustTopUp = (getActivity().getResources().getBoolean(ResourceIds.BoolRes.Preference_Must_Top_Up_Before_Using));

        Settings2.setBoolean(SettingKey.RegisterWithNoSms, registerWithNoSms);
        Settings2.setBoolean(SettingKey.MustTopUpBeforeUsing, mustTopUp);

        documentNumberRequired = (getActivity().getResources().getBoolean(ResourceIds.BoolRes.Preference_Register_With_Document_Number));

        minPhoneNumberSize = (getActivity().getResources().getInteger(ResourceIds.IntegerRes
                .Preference_Min_Phone_Number_Size));

        submitText = getActivity().getResources().getString(ResourceIds.StringRes.Text_Registration_1_Submit);
        enterPhoneHint = getActivity().getResources().getString(ResourceIds.StringRes.Text_Registration_1_Hint_Enter_Phone_Number);
        secondsText = getActivity().getResources().getString(ResourceIds.StringRes.Text_Timer_Seconds);

        countryNameView = (TextView) view.findViewById(ResourceIds.IdRes.textViewCountryName);
        countryCodeView = (TextView) view.findViewById(ResourceIds.IdRes.textViewCountryCode);
        numberCountryCodeView = (TextView) view.findViewById(ResourceIds.IdRes.textViewNumberCountryCode);
        viewEulaView = (TextView) view.findViewById(ResourceIds.IdRes.textViewViewEula);
        phoneNumberField = (EditText) view.findViewById(ResourceIds.IdRes.editTextNumber);
        documentNumberField = (EditText) view.findViewById(ResourceIds.IdRes.editTextDocumentNumber);
        nextButton = (Button) view.findViewById(ResourceIds.IdRes.buttonNext);
        agreeToggle = (ToggleButton) view.findViewById(ResourceIds.IdRes.toggleButtonAgree);
        advertFlipper = (ViewFlipper) view.findViewById(ResourceIds.IdRes.viewFlipperAdverts);

        //setup adverts
        advertFlipper.setInAnimation(getActivity(), ResourceIds.AnimRes.flipper_slide_in_right);
        advertFlipper.setOutAnimation(getActivity(), ResourceIds.AnimRes.flipper_slide_out_left);

        // Fills the three parallel lists in the same order, so one index addresses a country's
        // code, name and ISO code together.
        CountryCodeLoader countryCodeLoader = new CountryCodeLoader();
        countryCodeLoader.loadCountries(getActivity(), countryCodes, countryNames, countryIsoCodes, "");
        defaultCountryIndex = countryCodeLoader.getCountryIndex();

        countryNameView.setText(countryNames.get(defaultCountryIndex));
        countryCodeView.setText(countryCodes.get(defaultCountryIndex));

        documentNumberLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutDocumentNumber);
        // The document row is shown only when documents are required and this is not the
        // forgotten-PIN flow.
        if(documentNumberRequired && !forgottenPin)
        {
            documentNumberLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            documentNumberLayout.setVisibility(View.GONE);
        }

        documentNumberLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                documentNumberField.requestFocus();

                return true;
            }
        });

        // A touch anywhere on the row focuses the document field and consumes the event. A blank
        // value, even whitespace only, is cleared to empty.
        documentNumberLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                documentNumberField.requestFocus();

                if(StringUtils.isBlank(documentNumberField.getText().toString()))
                {
                    documentNumberField.setText("");
                }

                return true;
            }
        });

        phoneNumberField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Below the minimum length the button is disabled and shows the hint. At or above it,
            // the button is enabled with the submit label unless a countdown is running. A running
            // countdown leaves it disabled only when the details differ from the stored ones,
            // keeping the countdown label.
            @Override
            public void afterTextChanged(Editable s) {

                boolean isDetailsChanged = isDetailsChanged();
                boolean isTimerActive = NewRegisterActivity.isTimerActive();

                if(s.length() >= minPhoneNumberSize)
                {
                    if(!isTimerActive)
                    {
                        nextButton.setEnabled(true);
                        nextButton.setText(submitText);
                    }
                    else
                    {
                        if(isDetailsChanged)
                        {
                            nextButton.setEnabled(false);
                        }
                        else
                        {
                            nextButton.setEnabled(true);
                            nextButton.setText(submitText);
                        }
                    }
                }
                else
                {
                    nextButton.setEnabled(false);
                    nextButton.setText(enterPhoneHint);
                }

            }
        });

        // Checks length first, then agreement, then the document rule. A number shorter than the
        // minimum shows a toast, and an unchecked agreement shows a dialog.
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String phoneNumber = phoneNumberField.getText().toString();

                if(phoneNumber.length() >= minPhoneNumberSize)
                {
                    String countryCode = countryCodeView.getText().toString();

                    if(agreeToggle.isChecked())
                    {
                        // A new registration needs a document number; a forgotten PIN flow must leave it empty
                        if((documentNumberRequired && documentNumberField.getText().toString().length() == 0 &&
                                !forgottenPin) || (documentNumberRequired && documentNumberField.getText().toString()
                                .length() > 0 && forgottenPin))
                        {
                            NewRegisterActivity.showToast(getActivity(), ResourceIds.StringRes.Error_Id_Number_Too_Short);
                        }
                        else
                        {
                            // Read before starting registration so the step-two shortcut depends
                            // on details stored earlier, not on this submission.
                            long oldPhone = Settings2.getLong(SettingKey.UserExt);
                            int oldCountryCode = Settings2.getInt(SettingKey.CountryCode);

                            String oldPhoneNumber = String.valueOf(oldPhone);
                            String oldCountryCodeString = String.valueOf(oldCountryCode);

                            // While a countdown is active no new request is sent; the user is only
                            // moved on if earlier details exist.
                            if(!NewRegisterActivity.isTimerActive())
                            {
                                startRegistration("", countryCode, phoneNumber);
                            }

                            // When a number and country code were already stored, step two opens
                            // immediately without waiting for the task.
                            if(oldPhone != 0 && oldCountryCode != 0)
                            {
                                ((NewRegisterActivity) getActivity()).showRegisterTwo(true);
                            }

                            if(documentNumberRequired)
                            {
                                // All whitespace is removed before saving, for example "AB 12 34"
                                // becomes "AB1234"; this happens after registration has been
                                // started.
                                String documentNumber = documentNumberField.getText().toString().replaceAll("\\s","");
                                Settings2.setString(SettingKey.DocumentNumber, documentNumber);
                            }
                        }
                    }
                    else
                    {
                        new OkDialog(getActivity(), "", Strings.agreeRequiredMessage).show();
                    }
                }
                else
                {
                    NewRegisterActivity.showToast(getActivity(), ResourceIds.StringRes.Error_Phone_Number_Too_Short);
                }
            }
        });

        // The country picker is launched under request code 10001.
        locationLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutLocation);
        locationLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), RegisterCountryPicker.class);
                startActivityForResult(intent, 10001);
            }
        });

        viewEulaView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppContext.showEula(getActivity());
            }
        });

        // Obtained last in onCreateView; onResume uses it for the SIM country and the line number.
        telephonyManager = (TelephonyManager) getActivity().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        return view;
    }

    /**
     * Resolves which country to display. When a number is stored it fills the number field, and
     * when none is stored it derives a number from the device. Provisioned users without the IsV2
     * flag are verified again.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        int countryCode = Settings2.getInt(SettingKey.CountryCode);

        String code;
        String name;
        int index;

        // With no manual choice, the SIM country index is used, or the default index if the SIM
        // ISO is not in the list. A stored nonzero country code then overrides the displayed name
        // and code but not index.
        if(selectedCountryIndex == -1)
        {
            index = getSimCountryIndex();

            if(index < 0)
            {
                index = defaultCountryIndex;
            }

            if(countryCode == 0)
            {

                name = countryNames.get(index);
                code = countryCodes.get(index);
            }
            else
            {
                code = String.valueOf(countryCode);
                // Relies on the stored code being present in countryCodes, since indexOf returns
                // -1 otherwise.
                int codeIndex = countryCodes.indexOf(code);
                name = countryNames.get(codeIndex);
            }
        }
        else
        {
            index = selectedCountryIndex;
            name = countryNames.get(index);
            code = countryCodes.get(index);
        }

        countryNameView.setText(name);
        countryCodeView.setText(code);
        numberCountryCodeView.setText(code);

        long phoneNumber = Settings2.getLong(SettingKey.UserExt);

        // With no stored number, selectCountry fills the field from the device line number for the
        // resolved index.
        if(phoneNumber == 0)
        {
            selectCountry(index);
        }
        else
        {
            phoneNumberField.setText(String.valueOf(phoneNumber));
        }

        //check for existing registration data
        boolean registrationInProgress = Settings2.getBoolean(SettingKey.RegisterInProgress);

        if(registrationInProgress)
        {
        }

        boolean isProvisioned = Settings2.getBoolean(SettingKey.AlreadyConfigured);

        // Only configured users without IsV2 are verified, using the stored country code and
        // extension.
        if(isProvisioned && !Settings2.getBoolean(SettingKey.IsV2))
        {
            long ext = Settings2.getLong(SettingKey.UserExt);
            verifyUser(String.valueOf(countryCode), String.valueOf(ext));
        }
    }

    /**
     * Returns the index of the upper-cased SIM country ISO in countryIsoCodes, or -1 when it is
     * not listed.
     */
    protected int getSimCountryIndex()
    {
        int result = -1;

        String simIso = telephonyManager.getSimCountryIso().toUpperCase(Locale.getDefault());

        if(simIso != null)
        {
            result = countryIsoCodes.indexOf(simIso);
        }

        return result;
    }

    /**
     * The task's forgot-password flag mirrors the static forgottenPin flag at the time
     * registration starts.
     */
    protected void startRegistration(String voucher, String code, String number)
    {
        RegisterTask task = new RegisterTask(voucher, code, number);

        if(forgottenPin)
        {
            task.setForgotPassword(true);
        }
        else
        {
            task.setForgotPassword(false);
        }

        task.Execute(new String[0]);
    }

    /**
     * Shows the country code and puts the device line number without its country prefix into the
     * number field. For code "61" and line number "+61412345678", the "+" is dropped because the
     * length 12 is at most 16, and then the leading "61" is removed, leaving "412345678".
     */
    protected void selectCountry(int index)
    {
        String code = countryCodes.get(index);
        String subscriberNumber = telephonyManager.getLine1Number();

        if(!StringUtils.isNullOrEmpty(subscriberNumber))
        {
            if(subscriberNumber.length() <= maxLocalNumberLength)
            {
                subscriberNumber = telephonyManager.getLine1Number().replace("+", "");
            }
        }

        if(subscriberNumber != null)
        {
            if(subscriberNumber.startsWith(code))
            {
                // replaceFirst treats the code as a pattern; digit-only codes match literally.
                subscriberNumber = subscriberNumber.replaceFirst(code, "");
            }

            phoneNumberField.setText(subscriberNumber);
        }

        countryCodeView.setText(code);
    }

    /**
     * Binds the shared RegisterTask to this fragment's activity and adds the steps taken once
     * registration succeeds.
     */
    protected class RegisterTask extends com.peltadex.android.horizoncalllibrary.tasks.RegisterTask
    {

        public RegisterTask(String voucherCode, String countryCode, String phoneNumber)
        {
            super(RegisterFragment.this.getActivity(), voucherCode, countryCode, phoneNumber);
        }

        @Override
        protected void onRegistered()
        {
            NewRegisterActivity.pendingPhone = voucherCode;

            try
            {
                // If the phone number is not numeric, neither setting changes. If only the country
                // code fails, UserExt is already stored. Either way the flow below continues.
                long localNumber = Long.valueOf(phoneNumber);
                int ccode = Integer.valueOf(countryCode);
                Settings2.setLong(SettingKey.UserExt, localNumber);
                Settings2.setInt(SettingKey.CountryCode, ccode);

            }
            catch (NumberFormatException e)
            {

            }

            // Marks registration in progress, opens step two and starts the activity's countdown,
            // in that order.
            Settings2.setBoolean(SettingKey.RegisterInProgress, true);
            ((NewRegisterActivity) RegisterFragment.this.getActivity()).showRegisterTwo(true);
            NewRegisterActivity.startCountdown();
        }
    }




}
