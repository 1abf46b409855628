package com.peltadex.android.horizoncalllibrary;

public class Session {
}
