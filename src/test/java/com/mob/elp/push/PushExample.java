/*
 * Drives PushMessageManager under Robolectric and prints what happens to four pushes. It calls the
 * activity-tracker hooks (onResumed, onPaused) and messageReceived with hand-built Bundles. The
 * four pushes are a popup that gets shown, a repeated workId that gets dropped, a message handed
 * to a registered listener, and a message held while no listener exists and delivered on the next
 * resume. The manager is a singleton, so every step shares its queued, pending and listener state
 * and the steps must run in this order. Asynchronous handling is awaited by polling while draining
 * the main looper.
 */
package com.mob.elp.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.mob.elp.MobELP;
import com.mob.elp.PushMessage;
import com.mob.elp.dialog.PushDialogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the push channel's and the activity tracker's part for PushMessageManager and prints what
 * the module does with four pushes. Run: mvn -B test -Dtest=PushExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

	@Test
	public void run() throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = controller.get();
		PushMessageManager manager = PushMessageManager.getInstance();
		//追踪器：activity进入可交互状态
		manager.onResumed(activity);
		ArrayList<PushMessage> received = new ArrayList<PushMessage>();
		// The listener only appends, so received.size() counts deliveries and received.get(i) is
		// the i-th one.
		MobELP.PushMessageListener listener = received::add;

		//1. 弹窗消息
		Bundle popup = bundle(1, 60, "work-1", "Hello", "A popup push");
		// The same Bundle is sent again in step 2, so its workId repeats inside the 60-second
		// expire window.
		manager.messageReceived(popup);
		waitFor(() -> PushDialogManager.getInstance().getDialog() != null);
		Dialog dialog = PushDialogManager.getInstance().getDialog();
		System.out.println("1. msgType 1 -> popup showing: " + (dialog != null && dialog.isShowing())
				+ ", text: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());

		//2. 有效期内同一workId
		boolean consumed = manager.messageReceived(popup);
		// The condition is never true, so this spends all 50 rounds (about one second of sleeps)
		// and lets any unwanted popup or delivery surface before printing.
		waitFor(() -> false);
		// consumed holds messageReceived's return value; a true here is printed as the dropped
		// flag.
		System.out.println("2. same workId inside 60 s -> dropped: " + consumed
				+ ", queued popups: " + manager.queuedMessages.size());

		//3. 有监听器的消息
		manager.registerListener("example", listener);
		manager.messageReceived(bundle(2, 0, "work-2", "News", "For the listener"));
		waitFor(() -> received.size() == 1);
		System.out.println("3. msgType 2 with a listener -> listener got: " + describe(received, 0));

		//4. 没有监听器的消息，下次onResumed时派发
		manager.registerListener("example", null);
		manager.messageReceived(bundle(2, 0, "work-3", "Later", "Held until resume"));
		waitFor(() -> manager.pendingMessages.containsKey("work-3"));
		System.out.println("4. msgType 2 with no listener -> held: " + manager.pendingMessages.containsKey("work-3")
				+ ", listener calls so far: " + received.size());
		// The listener must be back before the pause/resume pair, because delivery of held
		// messages happens in onResumed.
		manager.registerListener("example", listener);
		manager.onPaused(controller.pause().get());
		manager.onResumed(controller.resume().get());
		waitFor(() -> received.size() == 2);
		System.out.println("   next resume -> delivered: " + describe(received, 1)
				+ ", still held: " + manager.pendingMessages.size());
	}

	private static String describe(ArrayList<PushMessage> received, int i) {
		// Prints "nothing" when fewer than i + 1 messages arrived, so a timed-out wait still
		// prints instead of throwing.
		return received.size() <= i ? "nothing" : received.get(i).workId + " \"" + received.get(i).content + "\"";
	}

	private static Bundle bundle(int msgType, int expire, String workId, String title, String content) {
		Bundle b = new Bundle();
		b.putInt("msgType", msgType);
		b.putInt("expire", expire);
		b.putString("workId", workId);
		// The JSON is joined without escaping, so title and content must not contain quotes or
		// backslashes.
		b.putString("data", "{\"title\":\"" + title + "\",\"content\":\"" + content + "\"}");
		return b;
	}

	//等待线程池任务，同时运行主线程消息
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Checks before each sleep, so an already-true condition costs nothing. It runs at most 50
		// rounds of 20 ms, roughly one second, and returns quietly on timeout instead of failing.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
