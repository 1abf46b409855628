package com.peltadex.android.horizoncalllibrary.jobs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Robolectric's tab spec shadow keeps the indicator to itself; see RealTabHost. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec
{
}
