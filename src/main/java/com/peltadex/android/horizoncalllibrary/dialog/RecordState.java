/*
 * Steps the greeting recording dialog tracks to decide what its confirm button does next.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

public enum RecordState {
	PreRecord,
	Recording,
	Confirming,
	Uploading,
}
