package com.mob.elp.push;

import com.mob.elp.PushMessage;

import java.util.ArrayList;

/**
 * Runs on the manager's executor and shows the queued popups; what still can't show is queued again.
 */
class PendingMessagesTask implements Runnable {

	final PushMessageManager manager;

	PendingMessagesTask(PushMessageManager manager) {
		this.manager = manager;
	}

	public void run() {
		// Walks a snapshot of the keys, so showPopupDialog can put entries back without disturbing
		// the loop.
		for (String workId : new ArrayList<String>(manager.queuedMessages.keySet())) {
			//取出后移除，显示不了时showPopupDialog会重新放入
			PushMessage message = manager.queuedMessages.remove(workId);
			// Null when another run already took this workId.
			if (message != null) {
				PushMessageManager.showPopupDialog(manager, message, workId);
			}
		}
	}
}
