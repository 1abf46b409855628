package com.peltadex.android.horizoncalllibrary.layout;

import android.app.FragmentManager;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.ResourceIds;

public class ContactsFragmentActivity extends StatisticsActivity {
    private static final String TAG = ContactsFragmentActivity.class.getName();

    /**
     * Static, so it holds the fragment manager of the most recently created instance until that instance is destroyed.
     */
    protected static FragmentManager fragmentManager = null;

    {
        // Runs as each instance is made, so onCreate records this screen's own type.
        activityType = "A1";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(ResourceIds.LayoutRes.contact_fragment_display);

        fragmentManager = getFragmentManager();
    }

    @Override
    protected void onDestroy() {
        if (fragmentManager == getFragmentManager()) {
            fragmentManager = null;
        }
        super.onDestroy();
    }

}
