/*
 * Lists four quality levels, each carrying a fixed seconds value returned by a package-private
 * getter.
 */
package com.peltadex.android.horizoncalllibrary.layout;

public enum QualityLevel
{
    LOW(7), MEDIUM(10), HIGH(13), HD(60);

    private int seconds;

    QualityLevel(int seconds)
    {
        this.seconds = seconds;
    }

    int getSeconds()
    {
        return this.seconds;
    }
}
