// Stand-in for android-transcoder (net.ypresto.androidtranscoder) MediaFormatStrategy, called members
// only: the output formats a transcode asks for (null audio format: audio kept as it is).
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
