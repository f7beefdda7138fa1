/*
 * A single shared instance that writes each reported throwable to Android's error log under the
 * tag "MobELP".
 */
package com.mob.elp.util;

import android.util.Log;

/**
 * Logs the push module's errors.
 */
public class ErrorReporter {

	private static final ErrorReporter instance = new ErrorReporter();

	public static ErrorReporter getInstance() {
		return instance;
	}

	public void report(Throwable t) {
		Log.e("MobELP", "push error", t);
	}
}
