package com.peltadex.android.horizoncalllibrary.webcall.model;

/**
 * Which way a message went, as the web companion shows it.
 */
public enum Direction {
	In,
	Out
}
