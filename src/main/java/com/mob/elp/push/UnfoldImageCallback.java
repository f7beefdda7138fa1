/*
 * Receives the outcome of loading a message's unfold images. On success it stores the bitmaps on
 * the message and shows its popup. On failure it logs the error and releases the workId through
 * the manager.
 */
package com.mob.elp.push;

import android.graphics.Bitmap;

import com.mob.elp.PushMessage;
import com.mob.elp.util.ErrorReporter;

import java.util.ArrayList;

/**
 * UnfoldImageLoader's callback: shows the popup with the loaded images, or releases the workId.
 */
public class UnfoldImageCallback {

	final PushMessageManager manager;
	final PushMessage message;
	final String workId;

	UnfoldImageCallback(PushMessageManager manager, PushMessage message, String workId) {
		this.manager = manager;
		this.message = message;
		this.workId = workId;
	}

	public void onLoaded(ArrayList<Bitmap> images) {
		// Stored before showPopupDialog, because the dialog builds its image row from this list.
		message.unfold.bitmaps = images;
		PushMessageManager.showPopupDialog(manager, message, workId);
	}

	public void onFailure(Throwable t) {
		ErrorReporter.getInstance().report(t);
		//加载失败，允许同一workId再次处理
		manager.releaseWork(workId);
	}
}
