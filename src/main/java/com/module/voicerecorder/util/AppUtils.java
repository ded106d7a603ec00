/*
 * Static helpers for choosing night mode, formatting sizes and durations, reading the installed
 * version name and measuring free space on the data partition.
 */
package com.module.voicerecorder.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.appcompat.app.AppCompatDelegate;

public class AppUtils {
	public static void logInfo(String string){
	}

	public static void logError(String string){
	}


	/**
	 * 밤 모드 설정
	 * @param mode
	 */
	public static void setNightMode(int mode) {
		// 0 forces light and 1 forces dark. Any other value follows the system only above Android
		// 9 (API 28) and otherwise leaves the current mode unchanged.
		if (mode == 0) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		} else if (mode == 1) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		} else {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
			}
		}
	}
	
	/**
	 * 파일사이즈 문자열로 리턴
	 * 
	 * @param long size
	 * @return String
	 */
	public static String formatFileSize(long size) {
		String hrSize = "0";
		
		double b = size;
		double k = size / 1024.0;
		double m = ((size / 1024.0) / 1024.0);
		double g = (((size / 1024.0) / 1024.0) / 1024.0);

		// Thresholds are powers of 1024, shown with two decimals: 500 gives "500.00byte", 1536
		// gives "1.50KB", 5242880 gives "5.00MB". The decimal separator follows the default
		// locale.
		if (size < 1024L) {
			hrSize = String.format("%.2fbyte", b);
		} else if (size < 1024L * 1024) {
			hrSize = String.format("%.2fKB", k);
		} else if (size < 1024L * 1024 * 1024) {
			hrSize = String.format("%.2fMB", m);
		} else {
			if (g < 0) g = 0;
			hrSize = String.format("%.2fGB", g);
		}

		return hrSize;
	}
	
	/**
	 * Duration 포맷으로 표시
	 * 
	 * @param long durationMs
	 * @return String
	 */
	public static String formatDuration(long durationMs) {
		long durationSeconds = durationMs / 1000;
		long seconds = durationSeconds % 60;
		long minutes = durationSeconds / 60;
		long hours = 0;
		
		// Hours appear only from 60 minutes up. 3725000 ms is 62 minutes and 5 seconds, which is
		// split into "1:02:05", while 125000 ms gives "2:05". Sub-second remainders are dropped.
		if(minutes >= 60) {
			hours = minutes / 60;
			minutes = minutes % 60;
		}
		
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) : String.format("%d:%02d", minutes, seconds);
	}
	
	/**
	 * 앱버전명 리턴
	 * @param context
	 */
	public static String getAppVersion(Context context) {
		String version = "";
		
		try {
			// A null context or any lookup failure yields an empty string.
			if(context != null) version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			version = "";
		}
		
		return version;
	}
	
	/**
	 * 사용 가능한 저장공간 용량 리턴
	 */
	public static String getAvailableStorage() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		
		//byte 로 얻어지는 값 
		long blockSize = stat.getBlockSize();
		// Multiplying by the long blockSize makes the product a long, so large partitions do not
		// wrap around the int range.
		long availableSize = stat.getAvailableBlocks() * blockSize;
		
		return formatFileSize(availableSize);
	}
}
