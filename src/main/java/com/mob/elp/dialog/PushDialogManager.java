/*
 * Shows push messages as AlertDialogs on the activity's UI thread, one dialog at a time. A message
 * that arrives while the tracked dialog is showing goes back to PushMessageManager's queue. When
 * the shown dialog is dismissed, the field is cleared and the manager is asked to process its
 * pending messages, so queued popups follow one after another.
 */
package com.mob.elp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mob.elp.PushMessage;
import com.mob.elp.push.PushMessageManager;

/**
 * Shows one push popup at a time; when it is dismissed the queued popups get their turn.
 */
public class PushDialogManager {

	private static final PushDialogManager instance = new PushDialogManager();
	/**
	 * Written only inside UI-thread runnables and the dismiss listener; volatile so getDialog
	 * callers on other threads see the latest reference.
	 */
	private volatile Dialog dialog;

	public static PushDialogManager getInstance() {
		return instance;
	}

	//当前显示的弹窗，没有时为null
	public Dialog getDialog() {
		return dialog;
	}

	public void showDialog(final Activity activity, final PushMessage message, final String workId) {
		// The check-and-show below runs on the UI thread, so two arrivals can't both pass the
		// isShowing test at once.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				//已有弹窗显示（并发到达），放回队列等待
				if (dialog != null && dialog.isShowing()) {
					PushMessageManager.getInstance().queueMessage(workId, message);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(message.title)
						.setMessage(message.content)
						.setPositiveButton(android.R.string.ok, null);
				// The image row is added only when bitmaps were loaded; an unfold with an empty
				// list shows text only.
				if (message.unfold != null && !message.unfold.bitmaps.isEmpty()) {
					//展开图片横向排列
					LinearLayout images = new LinearLayout(activity);
					for (Bitmap bitmap : message.unfold.bitmaps) {
						ImageView image = new ImageView(activity);
						image.setImageBitmap(bitmap);
						images.addView(image);
					}
					builder.setView(images);
				}

				final Dialog newDialog = builder.create();
				newDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
						// Clears the field only if it still points at this dialog, so an older
						// dismissal can't wipe a newer dialog's reference.
						if (dialog == newDialog) {
							dialog = null;
						}
						//处理等待中的弹窗
						PushMessageManager.getInstance().processPendingMessages();
					}
				});
				dialog = newDialog;
				newDialog.show();
			}
		});
	}
}
