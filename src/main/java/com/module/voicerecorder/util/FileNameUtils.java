package com.module.voicerecorder.util;

public class FileNameUtils {

	/**
	 * Extension 을 제거하는 파일 문자열 리턴
	 * @param s 파일명 문자열
	 */
	public static String stripExtension(String s) {
		int pos = s.lastIndexOf(".");
		// pos > 0 keeps a leading-dot name such as ".wav" whole. "a.b.m4a" becomes "a.b".
		if(pos > 0) s = s.substring(0, pos);
		return s;
	}
}
