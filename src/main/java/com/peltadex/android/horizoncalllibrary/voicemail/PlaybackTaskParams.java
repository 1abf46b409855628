package com.peltadex.android.horizoncalllibrary.voicemail;

/** What a playback task is started with: nothing, as each player holds the file it plays. */
public class PlaybackTaskParams
{
}
