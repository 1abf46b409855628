package com.peltadex.android.horizoncalllibrary.message;

/** Bits of a group member's permission value: 1 active, 2 admin, 4 creator (owner). */
public class RoleFlags
{
	public static final int Active = 1;
	public static final int Admin = 2;
	public static final int Creator = 4;

	public static boolean isActive(int permission)
	{
		return (permission & Active) != 0;
	}

	public static boolean isAdmin(int permission)
	{
		return (permission & Admin) != 0;
	}

	public static boolean isCreator(int permission)
	{
		return (permission & Creator) != 0;
	}
}
