/*
 * Logs a warning under the PullToRefresh tag that names a deprecated attribute and its
 * replacement.
 */
package com.solvolia.twooranges.view.pull.internal;

import com.solvolia.twooranges.util.CLog;

public class Utils {
	static final String LOG_TAG = "PullToRefresh";

	public static void warnDeprecation(String depreacted, String replacement) {
		CLog.warn(
				LOG_TAG,
				"You're using the deprecated " + depreacted
						+ " attr, please switch over to " + replacement);
	}
}
