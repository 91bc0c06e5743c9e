/*
 * Wraps android.util.Log at info, warn and error levels. Callers may pass a tag string or any
 * object, in which case its simple class name becomes the tag.
 */
package com.solvolia.twooranges.util;

import android.util.Log;

/**
 * 日志工具：tag可以是字符串，也可以是任意对象（取其类名）
 */
public class CLog {

	public static void info(Object tag, String msg) {
		Log.i(getTag(tag), msg);
	}

	public static void warn(Object tag, String msg) {
		Log.w(getTag(tag), msg);
	}

	public static void error(Object tag, String msg) {
		Log.e(getTag(tag), msg);
	}

	/**
	 * A null tag gives an empty tag string instead of throwing.
	 */
	private static String getTag(Object tag) {
		// 碎片已分离时getActivity()为null
		return tag instanceof String ? (String) tag : tag != null ? tag.getClass().getSimpleName() : "";
	}
}
