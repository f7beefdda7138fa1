/*
 * Turns the "data" string of a pushed Bundle into a PushMessage on a pool thread. It then either
 * hands the message to the manager's listeners or, when none are registered, stores it in
 * pendingMessages under workId.
 */
package com.mob.elp.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.mob.elp.PushMessage;
import com.mob.elp.util.ErrorReporter;

class PushBundleTask implements Runnable {

	final PushMessageManager manager;
	final Bundle bundle;
	final String workId;

	PushBundleTask(PushMessageManager manager, Bundle bundle, String workId) {
		this.manager = manager;
		this.bundle = bundle;
		this.workId = workId;
	}

	public void run() {
		try {
			String data = bundle.getString("data");
			if (TextUtils.isEmpty(data)) {
				return;
			}

			// A null result from parsing drops the message, and a null workId is still a valid key
			// in pendingMessages.
			PushMessage message = PushMessage.createPushMessage(data, workId);

			if (message == null) {
				return;
			}

			if (manager.listeners.size() <= 0) {
				//没有注册监听器，将消息缓存，等下次onResumed时派发
				manager.pendingMessages.put(workId, message);
			} else {
				//已有监听器，直接触发监听器
				manager.dispatchMessage(message);
			}
		} catch (Throwable t) {
			ErrorReporter.getInstance().report(t);
		}
	}
}
