/*
 * Carries a sample rate, a timestamp and a label, and serialises them through a Parcel. Reading
 * and writing both use the order int rate, long timestamp, string label, so a new field must be
 * added at the same position in both.
 */
package com.module.voicerecorder.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SampleRateData implements Parcelable {

    private String label;
    /**
     * A rate of 0 and a timestamp of -1 are what an instance holds until its setters are called.
     */
    private int sampleRate = 0;
    private long timestamp = -1L;

    public SampleRateData() {}

    /**
     * Types must be read in the exact order writeToParcel writes them; any mismatch misreads this
     * field and every field after it.
     */
    private SampleRateData(Parcel in) {
        sampleRate     = in.readInt();
        timestamp = in.readLong();
        label       = in.readString();
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // Prints no field values.
        return "[SampleRateData]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(sampleRate);
        dest.writeLong(timestamp);
        dest.writeString(label);
    }

    public static final Parcelable.Creator<SampleRateData> CREATOR = new Parcelable.Creator<SampleRateData>() {
        @Override
        public SampleRateData createFromParcel(Parcel in) {
            return new SampleRateData(in);
        }

        @Override
        public SampleRateData[] newArray(int size) {
            return new SampleRateData[size];
        }
    };
}
