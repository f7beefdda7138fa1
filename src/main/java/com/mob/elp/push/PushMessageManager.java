/*
 * Receives pushed Bundles, skips repeats of a workId still inside its expiry window, and routes
 * them by msgType to tasks on one shared cached thread pool: type 1 goes to popups, type 2 to
 * listener messages. Activity lifecycle callbacks track the resumed Activity, which popups need.
 * Messages wait in pendingMessages or queuedMessages when no listener or no usable Activity
 * exists. The single instance is built lazily with double-checked locking.
 */
package com.mob.elp.push;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.elp.MobELP;
import com.mob.elp.PushMessage;
import com.mob.elp.dialog.PushDialogManager;
import com.mob.elp.util.ErrorReporter;
import com.mob.elp.util.ExpiryStore;
import com.mob.elp.util.UnfoldImageLoader;
import com.mob.mcl.MCLSDK;
import com.mob.tools.utils.ActivityTracker;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushMessageManager implements MCLSDK.ELPMessageListener, ActivityTracker.Tracker {

	//线程池
	public static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * volatile makes the fully built manager visible to threads that pass the unlocked null check
	 * in getInstance.
	 */
	private static volatile PushMessageManager instance;
	/**
	 * Maps workId to an absolute millisecond time before which a repeat of that work is skipped.
	 */
	private ExpiryStore expiryStore;

	public String sessionTag;
	//线程池与UI线程都会读写，用同步的哈希表（允许workId为null）
	Map<String, PushMessage> queuedMessages = Collections.synchronizedMap(new HashMap<String, PushMessage>());
	/**
	 * Keyed by tag, so registering the same tag again replaces the earlier listener.
	 */
	Map<String, MobELP.PushMessageListener> listeners = Collections.synchronizedMap(new HashMap<String, MobELP.PushMessageListener>());
	Map<String, PushMessage> pendingMessages = Collections.synchronizedMap(new HashMap<String, PushMessage>());
	private Activity currentActivity;

	private PushMessageManager() {
		expiryStore = new ExpiryStore(MobSDK.getContext());
	}

	public static PushMessageManager getInstance() {
		if (instance == null) {
			synchronized (PushMessageManager.class) {
				// This second check inside the lock stops two threads that both saw null from
				// building two managers.
				if (instance == null) {
					instance = new PushMessageManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 注册一个推送消息接收监听器，监听器为null时移除该标签的监听器
	 *
	 * @param tag 注册条目的标签，这个标签用来区分监听器
	 */
	public void registerListener(String tag, MobELP.PushMessageListener listener) {
		if (TextUtils.isEmpty(tag)) {
			return;
		}

		if (listener == null) {
			listeners.remove(tag);
		} else {
			listeners.put(tag, listener);
		}
	}

	/**
	 * Dropping the expiry lets the next message with this workId be processed at once instead of
	 * skipped as a repeat.
	 */
	public void releaseWork(String workId) {
		if (expiryStore != null) {
			expiryStore.remove(workId);
		}
	}

	public void queueMessage(final String workId, final PushMessage message) {
		queuedMessages.put(workId, message);
	}

	void dispatchMessage(final PushMessage message) {
		//复制一份再遍历，其他线程同时注册监听器也不会出错
		List<String> tags = new ArrayList<String>(listeners.keySet());
		for (String tag : tags) {
			// The listener is looked up again per tag and may be null if it was removed after the
			// key copy was taken.
			final MobELP.PushMessageListener listener = listeners.get(tag);
			if (listener != null) {
				UIHandler.sendEmptyMessage(0, new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						listener.messageReceived(message);
						return false;
					}
				});
			}
		}
	}

	/**
	 * 接收推送服务转发过来的消息
	 *
	 * @param data 消息内容
	 * @return 需要消费为true，否则为false
	 */
	@Override
	public boolean messageReceived(Bundle data) {

		if (data != null) {
			try {

				// Bundle.getInt gives 0 for absent keys, so a missing msgType matches neither
				// branch below and a missing expire turns off the repeat check.
				int msgType = data.getInt("msgType");
				int expire = data.getInt("expire");
				String workId = data.getString("workId");

				// Locking around the read and write of the expiry stops two concurrent copies of
				// one workId from both passing the check.
				synchronized (PushMessageManager.class) {
					if (expire != 0 && !TextUtils.isEmpty(workId)) {
						//如果存储中有对应workId的键值对，说明是之前已处理过的。等待expire秒后，重新处理
						//判断是否在"Store"保质期内
						long expiry = expiryStore.getExpiry(workId);
						long now = System.currentTimeMillis();
						// Example: with a stored expiry of 1000, a message at now 900 is skipped,
						// while at now 1001 it is processed and a new window starts.
						if (now <= expiry) {
							//没到重新有效期,不处理
							return true;
						}

						// expire is in seconds: 60 gives now + 60000 ms, multiplied as long so
						// long windows do not overflow.
						expiry = now + (expire * 1000L);
						expiryStore.setExpiry(workId, expiry);
					}
				}

				if (msgType == 1) {
					//弹窗消息，触发弹窗要在activity中
					executor.execute(new PushPopupTask(this, data, workId));
				} else if (msgType == 2) {
					//解析后派发给监听器，没有监听器时暂存到"pendingMessages"哈希表中
					executor.execute(new PushBundleTask(this, data, workId));
				}

			} catch (Throwable t) {
				ErrorReporter.getInstance().report(t);
			}
		}

		// True is returned only for repeats skipped inside their window, so scheduled work and
		// errors both return false.
		return false;
	}

	@Override
	public void onCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onPaused(Activity activity) {
		// Cleared only when the paused activity is the current one, so a late pause of an older
		// activity does not clear a newer one.
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	//成为可交互状态
	@Override
	public void onResumed(Activity activity) {
		currentActivity = activity;
		executor.execute(new PendingMessagesTask(this));

		//验证是否有消息
		try {
			if (pendingMessages == null || pendingMessages.size() <= 0) {
				//没有待处理消息
				return;
			}

			//拿第一个
			Iterator<String> iterator = new ArrayList<String>(pendingMessages.keySet()).iterator();
			// The keys come from a HashMap, so which message is taken first is unspecified, and
			// each resume hands at most one to the listeners.
			if (iterator.hasNext()) {
				String workId = iterator.next();
				PushMessage message = pendingMessages.get(workId);
				//取出后移除
				pendingMessages.remove(workId);
				//派发给监听器
				dispatchMessage(message);
			}
		} catch (Throwable t) {
			ErrorReporter.getInstance().report(t);
		}
	}

	@Override
	public void onStarted(Activity activity) {
	}

	@Override
	public void onStopped(Activity activity) {
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onDestroyed(Activity activity) {
	}

	static void showUnfoldMessage(PushMessageManager manager, Context context, PushMessage pushMessage, String workId) {
		try {
			UnfoldImageLoader loader = new UnfoldImageLoader();
			ArrayList<String> urls = new ArrayList<String>();

			int width = 1;
			int height = 1;
			int screenWidth = ResHelper.getScreenWidth(context);
			// An unknown showType loads an empty list at 1x1 pixels.
			if (pushMessage.unfold.showType == 1) {
				//多图，每行4张
				urls.addAll(pushMessage.unfold.images);
				// Example: a 1080px screen at 3x density gives (1080 - 162) / 4 = 229px per image,
				// with integer division dropping the remainder.
				width = (screenWidth - ResHelper.dipToPx(context, 54)) / 4;
				height = ResHelper.dipToPx(context, 60);
			} else if (pushMessage.unfold.showType == 2) {
				urls.add(pushMessage.unfold.image);
				width = screenWidth - ResHelper.dipToPx(context, 42);
				height = ResHelper.dipToPx(context, 90);
			} else if (pushMessage.unfold.showType == 3) {
				urls.add(pushMessage.unfold.image);
				width = height = ResHelper.dipToPx(context, 60);
			} else if (pushMessage.unfold.showType == 4) {
				urls.add(pushMessage.unfold.image);
				width = screenWidth - ResHelper.dipToPx(context, 12);
				height = ResHelper.dipToPx(context, 100);
			}

			loader.load(urls, width, height, new UnfoldImageCallback(manager, pushMessage, workId));
		} catch (Throwable t) {
			ErrorReporter.getInstance().report(t);
			// On failure the expiry is dropped so the same work can be shown on its next delivery
			// rather than after the window.
			if (manager.expiryStore != null) {
				manager.expiryStore.remove(workId);
			}
		}

	}

	static void showPopupDialog(PushMessageManager manager, PushMessage message, String workId) {
		try {
			Dialog dialog = PushDialogManager.getInstance().getDialog();
			//当前已有消息弹窗显示
			//当前没有activity存在
			//记录消息放入缓存，等待activity找到后，继续启动弹窗
			if (manager.currentActivity == null || (dialog != null && dialog.isShowing())) {
				manager.queuedMessages.put(workId, message);
				return;
			}

			PushDialogManager.getInstance().showDialog(manager.currentActivity, message, workId);
		} catch (Throwable t) {
			ErrorReporter.getInstance().report(t);
		}
	}

	//在线程池中处理缓存的消息
	public void processPendingMessages() {
		// It only submits work, so it can be called from any thread.
		executor.execute(new PendingMessagesTask(this));
	}
}
