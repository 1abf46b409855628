/*
 * Supplies the output formats for a transcode through the MediaFormatStrategy interface. Video
 * becomes H.264 at the input's width and height with a chosen bitrate. Audio becomes AAC only when
 * both an audio bitrate and a channel count were given.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class MediaFormatConfig implements MediaFormatStrategy
{
	private final int audioBitrate;
	private final int audioChannels;
	private final int bitrate;

	/**
	 * The default video bitrate is 8,000,000 bits per second, with no audio settings.
	 */
	public MediaFormatConfig() {
		this(8000000);
	}

	/**
	 * Passing -1 for both audio values marks them unset, so createAudioOutputFormat will return
	 * null.
	 */
	public MediaFormatConfig(final int bitrate) {
		this(bitrate, -1, -1);
	}

	public MediaFormatConfig(final int bitrate, final int audioBitrate, final int audioChannels) {
		this.bitrate = bitrate;
		this.audioBitrate = audioBitrate;
		this.audioChannels = audioChannels;
	}

	@Override
	public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", inputFormat.getInteger(MediaFormat.KEY_WIDTH), inputFormat.getInteger(MediaFormat.KEY_HEIGHT));
		format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
		// At 30 frames per second, a key-frame interval of 3 seconds puts a key frame every 90
		// frames. The surface colour format means frames reach the encoder through an input
		// Surface.
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		return format;
	}

	@Override
	public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
		MediaFormat format = null;
		// Both audio values must be set; if either is -1 the method returns null. The sample rate
		// is copied from the input, while the channels and bitrate come from the constructor.
		if (audioBitrate != -1 && audioChannels != -1) {
			format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), this.audioChannels);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			format.setInteger(MediaFormat.KEY_BIT_RATE, this.audioBitrate);
		}
		return format;
	}

}
