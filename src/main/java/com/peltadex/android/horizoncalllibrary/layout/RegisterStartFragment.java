/*
 * Shows the welcome screen, whose three buttons choose how registration begins. Register and
 * forgotten PIN both open step one through showRegisterOneDefault. They differ only in the
 * secondary-flow flag and the stored RegisteredWithForgottenPin setting, and both are set before
 * step one is shown. Re-register opens ReregisterActivity instead. The host must be a
 * NewRegisterActivity, since both step-one handlers cast to it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.ResourceIds;

public class RegisterStartFragment extends Fragment
{
    protected Button registerButton;
    protected Button forgottenPinButton;
    protected Button reregisterButton;

    protected TextView welcomeView;
    protected String welcomeText;

    /**
     * Starts ReregisterActivity as a separate screen; this fragment stays in place behind it.
     */
    protected void openReregister()
    {
        Intent intent = new Intent(getActivity(), ReregisterActivity.class);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(ResourceIds.LayoutRes.register_start, container, false);

        welcomeText = getResources().getString(ResourceIds.StringRes.Text_Registration_Welcome_Message_2);
        welcomeView = (TextView) view.findViewById(ResourceIds.IdRes.textViewHorizon);
        welcomeText = Session.formatText(welcomeText);
        welcomeView.setText(welcomeText);

        registerButton = (Button) view.findViewById(ResourceIds.IdRes.buttonRegister);
        reregisterButton = (Button) view.findViewById(ResourceIds.IdRes.buttonReregister);

        // Clears both forgotten-PIN markers before step one is shown.
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view){
                NewRegisterActivity activity = (NewRegisterActivity) getActivity();
                NewRegisterActivity.setSecondaryFlow(false);
                Settings2.setBoolean(SettingKey.RegisteredWithForgottenPin, false);
                activity.showRegisterOneDefault();
            }
        });

        forgottenPinButton = (Button) view.findViewById(ResourceIds.IdRes.buttonForgottenPin);
        // Sets both forgotten-PIN markers before step one is shown.
        forgottenPinButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                NewRegisterActivity activity = (NewRegisterActivity) getActivity();
                NewRegisterActivity.setSecondaryFlow(true);
                Settings2.setBoolean(SettingKey.RegisteredWithForgottenPin, true);
                activity.showRegisterOneDefault();
            }
        });

        reregisterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openReregister();
            }
        });

        return view;
    }
}
