/*
 * Holds one recording's descriptive fields as strings, plus its size and id, and lets Android
 * carry them across a Parcel. The private Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them. CREATOR wires that constructor into the Parcelable protocol, so the
 * constructor and writeToParcel must change together.
 */
package com.module.voicerecorder.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordingData implements Parcelable {

    private String name;
    private String duration;
    private String filePath;
    private String date;
    /**
     * These defaults apply only to instances built with the no-arg constructor; a parcelled copy
     * takes whatever values were written.
     */
    private long fileSize = 0L;
    /**
     * -1 stays in place until setId is called.
     */
    private long id = -1L;

    public RecordingData() {}

    /**
     * Reads name, duration, filePath, date, fileSize and id in the same order writeToParcel writes
     * them; reordering either side shifts every later field.
     */
    private RecordingData(Parcel in) {
        name     = in.readString();
        duration = in.readString();
        filePath = in.readString();
        date     = in.readString();
        fileSize = in.readLong();
        id       = in.readLong();
    }

    public void setDuration(String _duration) {
        duration = _duration;
    }

    public void setFilePath(String _filePath) {
        filePath = _filePath;
    }

    public void setDate(String _date) {
        date = _date;
    }

    public void setName(String _strName) {
        name = _strName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setId(long id) {
        this.id = id;
    }


    public String getDuration() {
        return duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        // Only name and duration are printed; path, date, size and id are left out.
        return "[RecordingData] NAME = " + name + ", DURATION = " + duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeString(filePath);
        dest.writeString(date);
        dest.writeLong(fileSize);
        dest.writeLong(id);
    }

    public static final Parcelable.Creator<RecordingData> CREATOR = new Parcelable.Creator<RecordingData>() {
        @Override
        public RecordingData createFromParcel(Parcel in) {
            return new RecordingData(in);
        }

        @Override
        public RecordingData[] newArray(int size) {
            return new RecordingData[size];
        }
    };
}
