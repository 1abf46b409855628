package com.peltadex.android.horizoncall.database;

public class Operations
{
    private Operations()
    {
        // hide public constructor
    }
}
