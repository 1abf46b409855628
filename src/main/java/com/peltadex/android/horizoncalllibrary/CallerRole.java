package com.peltadex.android.horizoncalllibrary;

/**
 * The side this phone takes in a call: the caller places it, the callee answers it. A rejoin
 * asks the node back in under the same role.
 */
public enum CallerRole
{
	Caller,
	Callee
}
