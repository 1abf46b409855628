/*
 * Four ways a call can be charged, with no data attached.
 */
package com.peltadex.android.horizoncall.support;

public enum ChargeType {
	FREE,
	CHARGED,
	ON_NET,
	OFF_NET,
}
