/*
 * Stand-in for the androidlame library's LameBuilder, which is not served here: it collects the
 * encoder settings that RecordingTask gives and builds an AndroidLame on them.
 */
package com.naman14.androidlame;

public class LameBuilder {
    int inSampleRate = 44100;
    int channels = 2;
    int bitrate = 128;

    /** Input sample rate in Hz. */
    public LameBuilder setInSampleRate(int sampleRate) {
        inSampleRate = sampleRate;
        return this;
    }

    /** Bit rate in kbps. */
    public LameBuilder setOutBitrate(int kbps) {
        bitrate = kbps;
        return this;
    }

    /** Number of channels, of the input samples and of the MP3 alike. */
    public LameBuilder setOutChannels(int channelCount) {
        channels = channelCount;
        return this;
    }

    /** Output sample rate: not kept, as the encoder picks its own output rate. */
    public LameBuilder setOutSampleRate(int sampleRate) {
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
