package com.peltadex.android.horizoncalllibrary;

/**
 * How the provisioning screen activates this phone: a new user with the web token from the
 * activation SMS, or an existing user moving over with user extension and PIN.
 */
public enum ActivationMode
{
	WebToken_NewUser,
	UserExtAndPin_MigrateUser
}
