/*
 * Records microphone audio on an AsyncTask worker. doInBackground opens an AudioRecord and reads
 * raw 16-bit blocks in a loop, turning each into samples with optional gain. When recording, it
 * encodes them with LAME and appends the MP3 bytes to the output file; blocks are also handed to
 * the listener. The loop is steered by the state field, which stop(), pause() and resume() write
 * from the caller's thread, while startTime and pauseTime feed getElapsedTime. Callers construct
 * the task, execute it and call stop() to end it, after which onPostExecute reports the exit code.
 */
package com.module.voicerecorder.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.AsyncTask;

import com.module.voicerecorder.callbacks.RecorderListener;
import com.module.voicerecorder.util.AppUtils;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;

/**
 * Captures mono 16-bit PCM on a background thread and, when started in the recording state,
 * encodes it to MP3 at filePath. It ends with 0 or 1 normally and with a negative code on failure,
 * -3 when the output file cannot be made or written.
 * stop(), pause() and resume() change state from other threads.
 */
public class RecordingTask extends AsyncTask<Void, String, Integer> {
    /**
     * Static, so all tasks share one monitor; only the pause check in the read loop takes it.
     */
    private static final Object LOCK = new Object();

    /**
     * State codes, also passed to listener.onStateChanged; only a task constructed as RECORDING
     * gets an encoder and an output file, one constructed as IDLE just reads and reports audio.
     */
    private static final int RECORDING_STATE_STOPPED = 1000;
    private static final int RECORDING_STATE_RECORDING = 1001;
    private static final int RECORDING_STATE_PAUSED = 1002;
    private static final int RECORDING_STATE_IDLE = 1003;

    private int sampleRate;
    private int audioSource;
    private String filePath;
    private RecorderListener listener;
    private AndroidLame lameEncoder;
    /**
     * Opened only in the recording state and closed in the finally block of doInBackground.
     */
    FileOutputStream outputStream;
    /**
     * Gain applied to each sample; exactly 1 skips the scaling loop.
     */
    private float volume = 1.0f;

    /**
     * Running total of MP3 bytes written, reset at the start of each run and checked against a
     * size limit after every block.
     */
    private long bytesWritten = 0;
    /**
     * Read by the worker loop and written by stop(), pause() and resume() from other threads.
     */
    private int state = RECORDING_STATE_IDLE;
    /**
     * Wall-clock ms when capture began, moved forward by resume() so elapsed time leaves out
     * pauses; 0 means not running.
     */
    private long startTime = 0;
    /**
     * Wall-clock ms of the last pause, 0 while not paused.
     */
    private long pauseTime = 0;

    /**
     * The encoder gets the same input and output sample rate, so it does not resample, and writes
     * one channel.
     */
    public RecordingTask(int state, String filePath, int source, int samplerate, int bitrate, float volume, RecorderListener listener) {
        if (samplerate <= 0) {
            throw new InvalidParameterException("Invalid sample rate specified.");
        }
        /* Initialize lame encoder for mp3 recording */
        this.state = state;
        if (this.state == RECORDING_STATE_RECORDING) {
            LameBuilder builder = new LameBuilder();
            builder.setInSampleRate(samplerate);
            builder.setOutChannels(1);
            builder.setOutBitrate(bitrate);
            builder.setOutSampleRate(samplerate);
            lameEncoder = builder.build();
        }
        this.filePath = filePath;
        this.audioSource = source;
        this.sampleRate = samplerate;
        this.volume = volume;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... objects) {
        bytesWritten = 0;
        AppUtils.logInfo("[doInBackground] SAMPLERATE = " + sampleRate);
        // Guards against a failed encoder build before any audio resource is opened.
        if (this.state == RECORDING_STATE_RECORDING && lameEncoder == null) {
            return -1;
        }

        // Raises the worker thread to audio priority to keep reads from lagging the hardware.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // A negative result is an AudioRecord error code for unsupported parameters, reported as
        // -2.
        int min_buffer_size = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AppUtils.logInfo("[doInBackground] min_buffer_size = " + min_buffer_size);
        if (min_buffer_size < 0) {
            return -2;
        }
        AudioRecord audio = new AudioRecord(
                audioSource,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                min_buffer_size);
        int audiostate = audio.getState();
        AppUtils.logInfo("[doInBackground] AudioRecord STATE = " + audiostate);
        if (audiostate != AudioRecord.STATE_INITIALIZED) {
            AppUtils.logError("[doInBackground] AudioRecord can't initialize!");
            audio.release();
            return -9;
        }
        int shortsRead;
        int bufferread;
        if (this.state == RECORDING_STATE_RECORDING) {
            try {
                outputStream = new FileOutputStream(new File(filePath));
            } catch (FileNotFoundException e) {
                // The file cannot be made, so the task ends as -3.
                AppUtils.logError("[doInBackground] output file = " + e);
                audio.release();
                return -3;
            }
        }

        // Returned when the loop ends normally: 1 if started idle, 0 otherwise
        int result = this.state == RECORDING_STATE_IDLE ? 1 : 0;

        short[] shortBuffer = null;
        byte[] mp3Buffer = null;

        try {
            audio.startRecording();
            if (audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return -4;
            }
            if (listener != null) {
                listener.onStateChanged(state);
            }
            startTime = System.currentTimeMillis();
            // Sized in bytes; two bytes per sample, so a 3584-byte minimum yields up to 1792
            // samples per read.
            byte[] buffer = new byte[min_buffer_size];
            while (this.state != RECORDING_STATE_STOPPED) {
                synchronized (LOCK) {
                    // While paused the thread polls every 100 ms without reading, so nothing is
                    // encoded or reported; an interrupt skips the continue and falls through to a
                    // read.
                    if (state == RECORDING_STATE_PAUSED) {
                        try {
                            Thread.sleep(100);
                            continue;
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Zero or negative results (errors) are skipped and the loop tries again.
                bufferread = audio.read(buffer, 0, buffer.length);
                if (bufferread > 0) {
                    // Integer division drops an odd trailing byte, for example 3585 bytes give
                    // 1792 samples.
                    shortsRead = bufferread / 2;
                    shortBuffer = new short[shortsRead];
                } else {
                    continue;
                }

                int shortsEncoded = shortBuffer.length;
                // Output room for the encoder: 7200 plus 2.5 bytes per sample, so 1792 samples
                // give 7200 + 4480 = 11680 bytes.
                mp3Buffer = new byte[(int) (7200 + (shortsEncoded * 2 * 1.25))];
                int outputEncodeSize = 0;

                // The wrapped view holds bufferread/2 little-endian shorts, exactly shortBuffer's
                // length, so get() fills it completely.
                ByteBuffer byteStream = ByteBuffer.wrap(buffer, 0, bufferread);
                if (volume == 1) {
                    byteStream
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer()
                            .get(shortBuffer);
                } else {
                    byteStream
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer()
                            .get(shortBuffer);
                    // The gain scales whole 16-bit samples, clamped to their range.
                    for (int i = 0; i < shortsRead; i++) {
                        // The compound multiply truncates the float product back to int before
                        // clamping: 20000 at gain 2.0 becomes 40000, then 32767; -20000 becomes
                        // -32768.
                        int sampleInt = shortBuffer[i];
                        sampleInt *= volume;
                        if (sampleInt > Short.MAX_VALUE) sampleInt = Short.MAX_VALUE;
                        if (sampleInt < Short.MIN_VALUE) sampleInt = Short.MIN_VALUE;
                        shortBuffer[i] = (short) sampleInt;
                    }
                }

                // The mono samples are passed as both left and right input.
                if (this.state == RECORDING_STATE_RECORDING) {
                    outputEncodeSize = lameEncoder.encode(
                            shortBuffer,
                            shortBuffer,
                            shortsEncoded,
                            mp3Buffer
                    );
                    if (outputEncodeSize > 0) {
                        try {
                            AppUtils.logInfo("writing mp3 buffer to outputstream with " + outputEncodeSize + " bytes");
                            outputStream.write(mp3Buffer, 0, outputEncodeSize);
                        } catch (IOException e) {
                            // A failed write, such as on a full disk, ends the task as -3.
                            AppUtils.logError("[doInBackground] write = " + e);
                            return -3;
                        }
                    }
                }
                if (listener != null) {
                    // Receives the samples after gain, whether this is a recording, and the total
                    // before this block's bytes are added.
                    listener.onAudioData(shortBuffer, state == RECORDING_STATE_RECORDING, bytesWritten);
                }
                // Encoder results of -3 and -2 end the task as -6 and -5; every other value is
                // added to the running total.
                switch (outputEncodeSize) {
                    case -3:
                        return -6;
                    case -2:
                        return -5;
                    default:
                        bytesWritten += outputEncodeSize;
                }
                // The limit is 4,284,481,535 bytes; going past it ends the task as -7.
                if (bytesWritten > 0xFF5FFFFFL) {
                    return -7;
                }
            }
            // The loop ends only in the stopped state, so a recording task is told by its encoder.
            // mp3Buffer is null when no audio was ever read, so there is nothing to flush. A flush
            // that yields no bytes ends as -5.
            if (lameEncoder != null && mp3Buffer != null) {
                // Flush reuses the last block's mp3Buffer for the encoder's remaining frames.
                int outputEncodeSize = lameEncoder.flush(mp3Buffer);
                if (outputEncodeSize > 0) {
                    try {
                        outputStream.write(mp3Buffer, 0, outputEncodeSize);
                        // The stream is closed again in finally, where a second close of a
                        // FileOutputStream has no effect.
                        outputStream.close();
                        bytesWritten += outputEncodeSize;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return -3;
                    }
                } else {
                    return -5;
                }
            }
            return result;
        } catch (IllegalStateException e) {
            AppUtils.logError("[IllegalStateException] startRecording = " + e);
            return -4;
        } finally {
            // Runs on every exit from the try, including early returns. Listeners therefore always
            // see a final STOPPED state, and the recorder, encoder and output file are released.
            if (this.state != RECORDING_STATE_STOPPED) {
                this.state = RECORDING_STATE_STOPPED;
            }
            if (listener != null) {
                listener.onStateChanged(state);
            }
            audio.stop();
            audio.release();
            if (lameEncoder != null) {
                lameEncoder.close();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            // Makes getElapsedTime return 0 once the run is over.
            startTime = 0;
        }
    }

    @Override
    protected void onPostExecute(Integer value) {
        // Runs on the UI thread with doInBackground's result: negative codes go to onError, 0 or 1
        // to onTaskFinished.
        if (listener != null) {
            if (value < 0) {
                listener.onError(value);
            } else {
                listener.onTaskFinished(value);
            }
        }
    }

    /**
     * Only sets the flag; the loop sees it after the current block, and the outcome arrives later
     * through onPostExecute.
     */
    public void stop() {
        this.state = RECORDING_STATE_STOPPED;
    }

    public void pause() {
        this.state = RECORDING_STATE_PAUSED;
        this.pauseTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public void resume() {
        this.state = RECORDING_STATE_RECORDING;
        // Shifts startTime by the pause length: started at 10000, paused at 15000, resumed at
        // 18000 gives 13000, so at 20000 elapsed is 7000 ms.
        startTime += System.currentTimeMillis() - pauseTime;
        this.pauseTime = 0;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public long getElapsedTime() {
        if (startTime == 0) {
            return 0;
        }
        // While paused the value is frozen at the pause moment, 5000 ms in the example above.
        if (pauseTime > 0) {
            return pauseTime - startTime;
        } else {
            return System.currentTimeMillis() - startTime;
        }
    }

    public int getState() {
        return state;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Empty, and publishProgress is never called in this class.
     */
    @Override
    protected void onProgressUpdate(String... values) {
    }
}
