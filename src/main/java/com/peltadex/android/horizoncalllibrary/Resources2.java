package com.peltadex.android.horizoncalllibrary;

/**
 * The name some screens use for {@link ResourceIds}.
 */
public class Resources2 extends ResourceIds
{
}
