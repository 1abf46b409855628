// Stand-in for android-transcoder (net.ypresto.androidtranscoder) MediaFormatStrategyPresets, called
// members only: the 720p preset (H.264 at 1280x720, or 720x1280 for portrait input, at the given
// bitrate; audio kept as it is).
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public final class MediaFormatStrategyPresets {
    private MediaFormatStrategyPresets() {
    }

    public static MediaFormatStrategy createAndroid720pStrategy(final int bitrate) {
        return new MediaFormatStrategy() {
            @Override
            public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
                boolean portrait = inputFormat.getInteger(MediaFormat.KEY_WIDTH) < inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", portrait ? 720 : 1280, portrait ? 1280 : 720);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                return format;
            }

            @Override
            public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
                return null;
            }
        };
    }
}
