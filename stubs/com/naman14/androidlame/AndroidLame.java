/*
 * Stand-in for the androidlame library's AndroidLame (a native LAME binding), which is not served
 * here: it hands the encoding to jump3r's pure-Java LAME encoder, so a real MP3 stream comes out.
 * jump3r encodes at the input sample rate.
 */
package com.naman14.androidlame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class AndroidLame {
    private final LameEncoder encoder;
    private final int channels;

    AndroidLame(LameBuilder builder) {
        channels = builder.channels;
        AudioFormat format = new AudioFormat(builder.inSampleRate, 16, channels, true, false);
        encoder = new LameEncoder(format, builder.bitrate,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
    }

    /**
     * Encodes samples from each channel (right is ignored for mono input) into mp3Buffer and
     * returns the number of bytes written, or -1 when mp3Buffer is too small.
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3Buffer) {
        byte[] pcm = new byte[samples * channels * 2];
        int pos = 0;
        for (int i = 0; i < samples; i++) {
            pos = putSample(pcm, pos, left[i]);
            if (channels == 2) {
                pos = putSample(pcm, pos, right[i]);
            }
        }
        try {
            return encoder.encodeBuffer(pcm, 0, pcm.length, mp3Buffer);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** Writes the encoder's last frames into mp3Buffer and returns their byte count. */
    public int flush(byte[] mp3Buffer) {
        return encoder.encodeFinish(mp3Buffer);
    }

    public void close() {
        encoder.close();
    }

    private static int putSample(byte[] pcm, int pos, short sample) {
        pcm[pos] = (byte) sample;
        pcm[pos + 1] = (byte) (sample >> 8);
        return pos + 2;
    }
}
