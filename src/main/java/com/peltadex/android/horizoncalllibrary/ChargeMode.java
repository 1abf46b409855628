package com.peltadex.android.horizoncalllibrary;

/**
 * How a node request is charged: RealTime when the node's reply carries the rate for it, Default
 * (the account's own rate for the transport) otherwise.
 */
public enum ChargeMode
{
	Default,
	RealTime
}
