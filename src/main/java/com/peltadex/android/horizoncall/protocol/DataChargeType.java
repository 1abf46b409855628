package com.peltadex.android.horizoncall.protocol;

/**
 * Three charge categories: TCP, UDP and DATA.
 */
public enum DataChargeType
{
	TCP,
	UDP,
	DATA
}
