package com.module.voicerecorder.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import kr.co.erin.voicerecorder.R;

/**
 * Behaves as an interface between the media scanner and the Audio app
 */
public class MediaHelper {
	
	/**
	 * 파일 스캔하기
	 * @param context
	 * @param f
	 */
    public static void scanFile(Context context, File f) {
        // From API 19 a scan of this single file is broadcast. Older versions broadcast
        // ACTION_MEDIA_MOUNTED with the file Uri instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(f));
            context.sendBroadcast(scanIntent);

        } else {
            Uri uri = Uri.fromFile(f);
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
            context.sendBroadcast(scanFileIntent);
        }
    }

    /**
     * 조건에 맞는 미디어 DB 항목 삭제
     * @param context
     * @param selection
     * @param selectionArgs
     */
    public static void deleteMediaRows(Context context, String selection, String[] selectionArgs) {
        ContentResolver cr = context.getContentResolver();
        
        cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
    }

    /**
     * 경로에 해당하는 미디어 DB 항목 삭제
     * @param context
     * @param paths
     */
    public static void deleteFiles(Context context, String... paths) {
        // Builds one placeholder per path, joined by OR. Two paths give "DATA = ? OR DATA = ?".
        // The paths go in as arguments, not into the SQL text.
        String where = "";
        String[] selectionArgs = new String[paths.length];

        for (int i = 0; i < paths.length; i++) {
        	String path = paths[i];
            where += MediaStore.Audio.Media.DATA + " = ?";
            if (i < paths.length - 1) where += " OR ";
            
            // String.valueOf turns a null path into the text "null".
            selectionArgs[i] = String.valueOf(path);
        }
        
        deleteMediaRows(context, where, selectionArgs);
    }
    
    /**
     * 경로변경 후 미디어 스캔 업데이트
     * @param context
     * @param oldPath
     * @param newPath
     */
    public static void updateMediaTitles(Context context, String[] oldPath, String[] newPath) {
    	ContentResolver cr = context.getContentResolver();
    	
    	// The arrays are paired by index, so newPath must be at least as long as oldPath. Null or
    	// empty new entries are skipped.
    	if(oldPath != null && newPath != null) {
		    	for(int i = 0; i < oldPath.length; i++) {
		    		if(TextUtils.isEmpty(newPath[i])) continue;
		    		
		    		String[] selectionArgs = new String[] { String.valueOf(oldPath[i]) };
		    		ContentValues values = new ContentValues();
		    		
		    		// The title drops the extension, while the display name keeps it. DATA moves
		    		// to the new path, so later lookups by path find the row.
		    		values.put(MediaStore.Audio.AudioColumns.TITLE, FileNameUtils.stripExtension(new File(newPath[i]).getName()));
		    		values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, new File(newPath[i]).getName());
		    		values.put(MediaStore.Audio.Media.DATA, newPath[i]);
		    		
		    		// A path that already has a row skips this entry only, not the ones after it.
		    		try {
		    			cr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media.DATA + " = ?", selectionArgs);
		    		} catch(SQLiteConstraintException e) {}
		    	}
    	}
    }
    
    /**
     * 파일을 음원으로 셋팅하기
     * @param context
     * @param setSettings
     * @param recordingPath
     */	
	public static void setAsRingtone(Context context, int setSettings, String recordingPath) {
		ContentResolver cr = context.getContentResolver();
		
		long audioId = 0;
		
		int flagRingtone = 0;
		int flagAlarm = 0;
		int flagNotification = 0;

		// The recording is found in the external audio store by its file path.
		String[] selectionArgs = new String[] { String.valueOf(recordingPath) };
		Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?", selectionArgs, null);

		// Only the first match is read. A null cursor leaves audioId at 0 and every flag at 0. A
		// recording that the media store does not hold yet sets nothing.
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				return;
			}
			audioId = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
	    	flagRingtone = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE));
	    	flagAlarm = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM));
	    	flagNotification = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
			cursor.close();
		}
		
		ContentValues values = new ContentValues();
		// A flag is written only if it is not already set. Any setSettings other than ringtone or
		// alarm is treated as notification.
		if (setSettings == RingtoneManager.TYPE_RINGTONE) {
			if(flagRingtone == 0) values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		} else if (setSettings == RingtoneManager.TYPE_ALARM) {
			if(flagAlarm == 0) values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
		} else { 
			if(flagNotification == 0) values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
		}
		
		if(values.size() > 0) cr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,values, MediaStore.Audio.Media.DATA + " = ?", selectionArgs);
		
		// The default is set to the audio row's content Uri, built from its _ID.
		RingtoneManager.setActualDefaultRingtoneUri(context, setSettings, Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(audioId)));

	    Toast.makeText(context, R.string.toast_set_as, Toast.LENGTH_SHORT).show();
	}
}
