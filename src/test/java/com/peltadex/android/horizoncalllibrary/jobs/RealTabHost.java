package com.peltadex.android.horizoncalllibrary.jobs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list and adds no indicator views to the
 * TabWidget, where the library's home, dialpad and badges look for them; with this and RealTabSpec, empty shadows,
 * the framework's TabHost runs as on a device. Named in robolectric.properties, for every test (one
 * sandbox, so the natives load once).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup
{}
