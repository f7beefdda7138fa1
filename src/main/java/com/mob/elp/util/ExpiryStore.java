package com.mob.elp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps each workId's repeat-window end (ms) in the app's preferences, so it outlives the process.
 */
public class ExpiryStore {

	private final SharedPreferences prefs;

	public ExpiryStore(Context context) {
		prefs = context.getSharedPreferences("mob_elp_expiry", Context.MODE_PRIVATE);
	}

	//没有记录时为0
	public long getExpiry(String workId) {
		return prefs.getLong(workId, 0);
	}

	public void setExpiry(String workId, long millis) {
		// apply() writes in the background, so a process death right after may lose the value.
		prefs.edit().putLong(workId, millis).apply();
	}

	public void remove(String workId) {
		prefs.edit().remove(workId).apply();
	}
}
