/*
 * Stores recording metadata and per-sample-rate entries in a local SQLite database behind one
 * process-wide instance. The private helper creates both tables on first open and adds the
 * sample-rate table on upgrade. Every public read and write is synchronized on the instance and
 * reaches the database through that helper. Adds are upserts: a lookup by key chooses update or
 * insert inside a transaction. The list readers return empty or partial lists instead of throwing
 * when SQLite fails.
 */
package com.module.voicerecorder.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.module.voicerecorder.data.RecordingData;
import com.module.voicerecorder.data.SampleRateData;
import com.module.voicerecorder.util.AppContextProvider;
import com.module.voicerecorder.util.AppUtils;

import java.util.ArrayList;

public class RecordingDatabase {
	public static String tableRecordings = "voicerecorder_recordings";
	public static String tableSampleRate = "voicerecorder_table_samplerate";
	
	private static String colName = "voicerecorder_name";
	private static String colDuration = "voicerecorder_duration";
	private static String colFilePath = "voicerecorder_filepath";
	/**
	 * Holds the recording's date string, written from getDate and read back through setDate.
	 */
	private static String colMemo = "voicerecorder_memo";
	private static String colSize = "voicerecorder_size";
	/**
	 * Shared by both tables. In the recordings table it holds the recording's id and serves as the
	 * lookup and delete key; in the sample-rate table it holds a timestamp.
	 */
	private static String colTime = "voicerecorder_time";
	private static String colRecordSampleRate = "voicerecorder_record_samplerate";
	private static String colRecordArg = "voicerecorder_record_arg";
 
	// 싱글턴 : 유일하게 하나만 만들어지도록
	private static volatile RecordingDatabase instance = null;
	
	private DatabaseOpenHelper helper = null;
	
	/**
	 * The helper is built once here and reused by every later call on this instance.
	 */
	private RecordingDatabase() {
		helper = new DatabaseOpenHelper(AppContextProvider.getContext());
	}
	
	/**
	 * 싱글턴 인스턴스 리턴
	 */
	public static RecordingDatabase getInstance() {
		// Double-checked locking: the volatile field lets callers skip the lock once the instance
		// exists, and the second check inside the lock stops two threads from both constructing
		// it.
		if(instance == null) {
			synchronized(RecordingDatabase.class) {
				if(instance == null) instance = new RecordingDatabase();
			}
		}
		
		return instance;
	}
	
	/**
	 * db 에 저장된 샘플레이트 정보 리스트 얻기
	 */
	public synchronized ArrayList<SampleRateData> getSampleRates(){
		ArrayList<SampleRateData> sampleRatesList = new ArrayList<SampleRateData>();
		
		Cursor qe = null;
		try {
			qe = getReadableDatabase().query(
					tableSampleRate,
					null,
					null,
					null,
					null,
					null,
					null);
			// An empty table returns false here and yields an empty list.
			if(qe.moveToFirst()) {
				do {
					SampleRateData data = new SampleRateData();
					data.setSampleRate(qe.getInt(qe.getColumnIndex(colRecordSampleRate)));
					data.setTimestamp(qe.getLong(qe.getColumnIndex(colTime)));
					data.setLabel(qe.getString(qe.getColumnIndex(colRecordArg)));

                    sampleRatesList.add(data);

				} while(qe.moveToNext());
			}		
		} catch(SQLiteException e) {}
		
		// Reached after success and after a swallowed SQLiteException, so the cursor is closed
		// either way and the list keeps the rows read before any failure.
		if(qe != null) qe.close();
		
		return sampleRatesList;
	}
	
	/**
	 * read db 얻기
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		return helper.getReadableDatabase();
	}
	
	/**
	 * write db 얻기
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		return helper.getWritableDatabase();
	}
	
	/**
	 * 테이블 생성
	 * @param db SQLiteDatabase 인스턴스
	 */
	private synchronized void createTables(SQLiteDatabase db) {
		// Both CREATE statements run in one transaction, and IF NOT EXISTS leaves an existing
		// table untouched.
		db.beginTransaction();
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableRecordings + " (" +
    			colName + " TEXT, " +
    			colDuration + " TEXT, " +
    			colFilePath + " TEXT, " +
    			colMemo + " TEXT, " +
    			colSize + " INTEGER, " +
    			colTime + " INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableSampleRate + " (" +
				colRecordSampleRate + " INTEGER, " +
    			colTime + " INTEGER, " +
    			colRecordArg + " TEXT);");

		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * DB 업그레이드시 샘플레이트 테이블 생성
	 * @param db
	 * @param oldVersion 이전 버전 문자열
	 */
	private synchronized void createSampleRateTable(SQLiteDatabase db, String oldVersion) {
		// On upgrade only the sample-rate table is created; the recordings table and its rows are
		// left as they are.
		db.beginTransaction();
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableSampleRate + " (" +
				colRecordSampleRate + " INTEGER, " +
				colTime + " INTEGER, " +
				colRecordArg + " TEXT);");
		db.setTransactionSuccessful();
		db.endTransaction();	
	}
	
	/**
	 * 녹음 파일 추가
	 * @param rd (RecordingData 인스턴스)
	 */
	public synchronized boolean addRecording(RecordingData rd) {
		// The transaction groups the lookup and the write below so they run as one unit on the
		// helper's database.
		getWritableDatabase().beginTransaction();
	
		ContentValues values = new ContentValues();
		values.put(colName, rd.getName());
		values.put(colDuration, rd.getDuration());
		values.put(colFilePath, rd.getFilePath());
		values.put(colMemo, rd.getDate());
		values.put(colSize, rd.getFileSize());
		// The id goes into the time column, which is the key both this upsert and deleteRecording
		// match on.
		values.put(colTime, rd.getId());
		
		Cursor qe = null;
		boolean result = true;
		
		try {
			// Built by concatenating the long id, e.g. an id of 42 gives "voicerecorder_time=42".
			String sql = colTime + "=" + rd.getId();
			qe = getReadableDatabase().query(
					tableRecordings,
					null,
					sql,
					null,
					null,
					null,
					null);
			// If a row with the same id exists it is updated in place; otherwise replace inserts a
			// new row, so adding the same id twice leaves one row.
			if(qe.moveToNext()) 
				getWritableDatabase().update(tableRecordings, values, sql, null);
			else
				getWritableDatabase().replace(tableRecordings, null, values);
			 
		} catch(SQLiteException e) {
			AppUtils.logError("addRecording = " + e);
			result = false;
		}
		
		if(qe != null) qe.close();
		
		// Marked successful on both paths, so whatever was written before an exception is
		// committed, and the return value is the only sign of failure.
		getWritableDatabase().setTransactionSuccessful();
		getWritableDatabase().endTransaction();
		
		return result;
	}

	/**
	 * db 에 있는 녹음 파일들 리스트 얻기
	 */
	public synchronized ArrayList<RecordingData> getRecordings() {
		ArrayList<RecordingData> recordings = new ArrayList<RecordingData>();
		
		Cursor qe = null;
		
		try {
			qe = getReadableDatabase().query(
					tableRecordings,
					null,
					null,
					null,
					null,
					null,
					colTime + " desc"); // 시간역순 -> 최근 녹음순으로 나올 것임
			if(qe.moveToFirst()) {
				do {
					RecordingData rd = new RecordingData();
					
					rd.setName(qe.getString(qe.getColumnIndex(colName)));
					rd.setDuration(qe.getString(qe.getColumnIndex(colDuration)));
					rd.setFilePath(qe.getString(qe.getColumnIndex(colFilePath)));
					rd.setDate(qe.getString(qe.getColumnIndex(colMemo)));
					rd.setFileSize(qe.getLong(qe.getColumnIndex(colSize)));
					// The id is read back from the time column where addRecording stored it.
					rd.setId(qe.getLong(qe.getColumnIndex(colTime)));
					
					recordings.add(rd);
					
				} while(qe.moveToNext());
			}		
		} catch(SQLiteException e) {}
		
		if(qe != null) qe.close();
		
		return recordings;
	}
	
	/**
	 * 녹음 정보를 DB 에서 삭제
	 * @param time 삭제하고자 하는 녹음 파일 시간
	 */
	public synchronized boolean deleteRecording(long time) {		
		// Matches the exact time value. Deleting zero rows still counts as success; only an
		// SQLiteException gives false.
		String where = colTime + "=" + time; 

		boolean result = true;
		
		try {
			getWritableDatabase().delete(tableRecordings, where, null);
		} catch(SQLiteException e1) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * SampleRate 정보 추가
	 * @param sr 샘플레이트 데이터 인스턴스
	 */
	public synchronized boolean addSampleRate(SampleRateData sr) {
		getWritableDatabase().beginTransaction();
		
		ContentValues values = new ContentValues();
		values.put(colRecordSampleRate, sr.getSampleRate());
		values.put(colTime, sr.getTimestamp());
		values.put(colRecordArg, sr.getLabel()); 
		
		Cursor qe = null;
		boolean result = true;
		
		try {
			// Keyed by sample rate, so re-adding a rate overwrites its timestamp and label instead
			// of adding a second row.
			String sql = colRecordSampleRate + "=" + sr.getSampleRate();
			qe = getReadableDatabase().query(
					tableSampleRate,
					null,
					sql,
					null,
					null,
					null,
					null);
			if(qe.moveToNext()) 
				getWritableDatabase().update(tableSampleRate, values, sql, null);
			else
				getWritableDatabase().replace(tableSampleRate, null, values);
			 
		} catch(SQLiteException e) {
			AppUtils.logError("addSampleRate = " + e);
			result = false;
		}
		
		if(qe != null) qe.close();
		
		getWritableDatabase().setTransactionSuccessful();
		getWritableDatabase().endTransaction();
		
		return result;
	}
 
	/**
	 * DatabaseOpenHelper
	 */
	private class DatabaseOpenHelper extends SQLiteOpenHelper {
		public DatabaseOpenHelper(Context context) {
			// onUpgrade runs when the stored database version is lower than this number.
			super(context, "acme_voicerecorder_data.db", null, 10000);
        }

		/**
		 * onCreate 시 테이블 생성
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}
		
		/**
		 * db 업그레이드
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Splits the integer version into dotted parts: 10203 gives 1, 2 and 3, so "1.2.3",
			// and 10000 gives "1.0.0".
			int v1 = oldVersion / 10000;
			int v2 = (oldVersion / 100) % 100;
			int v3 = oldVersion % 100;
			
			String old = String.format("%d.%d.%d", v1, v2, v3);
			
			createSampleRateTable(db, old);
		}
	}

}
