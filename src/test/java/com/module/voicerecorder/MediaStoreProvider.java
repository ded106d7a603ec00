/*
 * Keeps audio rows in memory in the column order of COLUMNS; AppTestBase registers it under the
 * media store authority. Query, update and delete find rows by their DATA path, taken from the
 * selection arguments, and ignore the selection text. Insert adds nothing.
 */
package com.module.voicerecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The device's media store for the tests: audio rows keyed by file path. */
public class MediaStoreProvider extends ContentProvider {
    static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION};
    final List<Object[]> rows = new ArrayList<>();

    void addAudio(long id, String path) {
        // The three flags start at 0.
        rows.add(new Object[]{id, path, 0, 0, 0});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            // Only the first argument is compared with the path, and a null args array throws.
            if (args[0].equals(row[1])) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int before = rows.size();
        // Any argument may match, so one call can remove rows for several paths.
        rows.removeIf(row -> List.of(args).contains(row[1]));
        return before - rows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = 0;
        for (Object[] row : rows) {
            if (args[0].equals(row[1])) {
                // The loop starts at 1 so the id column is never overwritten.
                for (int i = 1; i < COLUMNS.length; i++) {
                    if (values.containsKey(COLUMNS[i])) {
                        row[i] = values.get(COLUMNS[i]);
                    }
                }
                count++;
            }
        }
        return count;
    }
}
