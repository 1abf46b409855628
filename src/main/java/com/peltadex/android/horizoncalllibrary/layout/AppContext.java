package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

public class AppContext extends Activity {
}
