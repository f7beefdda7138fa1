/*
 * Runs on the manager's executor and turns one push bundle into a popup. It reads the bundle's
 * "data" string and parses it with createPushMessage. A message with an unfold object goes through
 * the image-loading path; any other message is shown at once. Empty data or an unparsable message
 * ends the task silently, and any thrown error goes to ErrorReporter.
 */
package com.mob.elp.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.elp.PushMessage;
import com.mob.elp.util.ErrorReporter;

/**
 * Runs on the manager's executor and turns a type-1 push bundle into a popup.
 */
class PushPopupTask implements Runnable {

	final PushMessageManager manager;
	final Bundle bundle;
	final String workId;

	PushPopupTask(PushMessageManager manager, Bundle bundle, String workId) {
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

			PushMessage message = PushMessage.createPushMessage(data, workId);
			if (message == null) {
				return;
			}

			// The path is chosen by whether an unfold object exists, not by whether it lists any
			// images.
			if (message.unfold != null) {
				//有展开图片，先加载图片再弹窗
				PushMessageManager.showUnfoldMessage(manager, MobSDK.getContext(), message, workId);
			} else {
				PushMessageManager.showPopupDialog(manager, message, workId);
			}
		} catch (Throwable t) {
			ErrorReporter.getInstance().report(t);
		}
	}
}
