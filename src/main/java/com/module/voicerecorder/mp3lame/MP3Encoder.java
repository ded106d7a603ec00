/*
 * Declares the JNI entry points of an MP3 encoder backed by the native "mp3lame" library, which
 * the static initializer loads once when the class is first used. A load failure is only logged.
 * The class still loads, but any later native call would throw UnsatisfiedLinkError.
 */
package com.module.voicerecorder.mp3lame;

import androidx.annotation.Keep;

import com.module.voicerecorder.util.AppUtils;

public class MP3Encoder {

   static {
      try {
         System.loadLibrary("mp3lame");
      } catch (Exception e) {
         AppUtils.logError("[MP3Encoder] LOAD Exception = " + e);
      } catch (Throwable t) {
         AppUtils.logError("[MP3Encoder] LOAD Throwable = " + t);
      }
   }

   @Keep
   @SuppressWarnings({"unused", "FieldCanBeLocal"})
   private long m_native_pointer;

   private native int native_encode(short[] pcm_l, short[] pcm_r, int input_samples, byte[] output_stream);

   private native void native_init(int m_native_pointer, int channels, int in_sample_rate, int out_sample_rate, int bitrate);

   private native int native_close();

   private native int native_flush(byte[] output_stream);
}
