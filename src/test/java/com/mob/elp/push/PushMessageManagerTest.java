/*
 * Tests how PushMessageManager routes push Bundles. A msgType 1 push becomes a popup dialog on the
 * resumed activity, or waits in queuedMessages while no activity is resumed or a popup is showing.
 * A msgType 2 push goes to registered listeners, or waits in pendingMessages until a resume. The
 * manager and PushDialogManager are singletons, so setUp dismisses any dialog, clears the queues
 * and listeners, and resumes a fresh activity before each test. Asynchronous results are awaited
 * with Jobs.waitFor. id() gives every push its own workId, so no test can fall inside another's
 * repeat window.
 */
package com.mob.elp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mob.elp.PushMessage;
import com.mob.elp.dialog.PushDialogManager;
import com.taltaria.demo.Jobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PushMessageManagerTest {
    /**
     * Static, because JUnit builds a new instance for each test method; a field reset per instance
     * could repeat ids.
     */
    private static int seq;
    /**
     * Singleton, so every test instance sees the same manager and its leftover state.
     */
    private final PushMessageManager manager = PushMessageManager.getInstance();
    private final List<PushMessage> received = new ArrayList<>();
    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        Jobs.backend();
        // 清掉前面测试留下的弹窗、队列与监听器
        dismiss();
        manager.queuedMessages.clear();
        manager.pendingMessages.clear();
        manager.listeners.clear();
        // The manager learns the foreground activity only through onResumed; without this call,
        // popups would queue as in the paused case below.
        controller = Robolectric.buildActivity(Activity.class).setup();
        manager.onResumed(controller.get());
    }

    @Test
    public void popupAndListenerPushes() {
        // A fresh workId is not consumed, so the call returns false, and the dialog then appears
        // asynchronously.
        assertFalse(manager.messageReceived(push(1, 60, id(), "{\"title\":\"Hi\",\"content\":\"A popup\"}")));
        Dialog dialog = waitDialog();
        Context owner = dialog.getContext();
        // The dialog's context can be a chain of ContextWrappers, so unwrap getBaseContext until
        // the Activity appears, proving the popup is attached to the resumed activity.
        while (!(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(controller.get(), owner);
        assertEquals("A popup", text(dialog));

        manager.registerListener("t", received::add);
        String w = id();
        manager.messageReceived(push(2, 0, w, "{\"title\":\"News\",\"content\":\"For you\"}"));
        Jobs.waitFor("监听器", () -> received.size() == 1);
        assertEquals(w, received.get(0).workId);
        assertEquals("News", received.get(0).title);
        assertEquals("For you", received.get(0).content);
    }

    @Test
    public void popupsQueueWhileNoActivityOrPopupShows() {
        // After onPaused there is no resumed activity, so the popup goes to queuedMessages and no
        // dialog is created.
        manager.onPaused(controller.pause().get());
        manager.messageReceived(push(1, 0, id(), "{\"content\":\"first\"}"));
        Jobs.waitFor("入队", () -> manager.queuedMessages.size() == 1);
        assertNull(PushDialogManager.getInstance().getDialog());

        // Resuming shows the queued popup and takes it off the queue.
        manager.onResumed(controller.resume().get());
        Dialog first = waitDialog();
        assertEquals("first", text(first));
        // While a popup is showing, a new one is queued instead of replacing it, which assertSame
        // confirms.
        manager.messageReceived(push(1, 0, id(), "{\"content\":\"second\"}"));
        Jobs.waitFor("入队", () -> manager.queuedMessages.size() == 1);
        assertSame(first, PushDialogManager.getInstance().getDialog());

        // Dismissing the shown dialog lets the manager show the next queued popup, leaving the
        // queue empty.
        dismiss();
        assertEquals("second", text(waitDialog()));
        assertTrue(manager.queuedMessages.isEmpty());
    }

    @Test
    public void repeatWindowAndRelease() {
        manager.registerListener("t", received::add);
        // expire 60 opens a 60-second window in which the same workId is dropped.
        Bundle b = push(2, 60, id(), "{\"content\":\"once\"}");
        assertFalse(manager.messageReceived(b));
        Jobs.waitFor("第一次", () -> received.size() == 1);
        // 有效期内重复的workId被丢弃
        assertTrue(manager.messageReceived(b));
        assertEquals(1, received.size());
        // releaseWork ends the window early, so the same Bundle is accepted and delivered again.
        manager.releaseWork(b.getString("workId"));
        assertFalse(manager.messageReceived(b));
        Jobs.waitFor("放行后", () -> received.size() == 2);
        // expire为0不去重
        Bundle free = push(2, 0, id(), "{\"content\":\"twice\"}");
        assertFalse(manager.messageReceived(free));
        assertFalse(manager.messageReceived(free));
        Jobs.waitFor("两次", () -> received.size() == 4);
    }

    @Test
    public void listenerMessagesHeldUntilResume() {
        String w = id();
        manager.messageReceived(push(2, 0, w, "{\"content\":\"later\"}"));
        // This push has no content; the assertions below expect only "later" to be delivered and
        // nothing left pending after the resume.
        manager.messageReceived(push(2, 0, id(), "{\"title\":\"no content\"}"));
        Jobs.waitFor("暂存", () -> manager.pendingMessages.containsKey(w));
        // The listener is registered after the messages are held; delivery is then driven by the
        // pause/resume below.
        manager.registerListener("t", received::add);
        manager.onPaused(controller.pause().get());
        manager.onResumed(controller.resume().get());
        Jobs.waitFor("恢复时派发", () -> received.size() == 1);
        assertEquals("later", received.get(0).content);
        assertTrue(manager.pendingMessages.isEmpty());
        // 许多推送同时到达，线程池里各自暂存，一条不丢
        manager.registerListener("t", null);
        // Each push has its own workId, so pendingMessages must reach exactly 4000 if no
        // concurrent hold is lost.
        for (int i = 0; i < 4000; i++) {
            manager.messageReceived(push(2, 0, id(), "{\"content\":\"many\"}"));
        }
        Jobs.waitFor("全部暂存", () -> manager.pendingMessages.size() == 4000);
    }

    @Test
    public void unfoldImagesSizedPerShowType() {
        // xxhdpi：屏宽1080px；{showType, 张数, 宽, 高}，多图每行4张 (1080-162)/4
        int[][] cases = {{1, 2, 229, 180}, {2, 1, 954, 270}, {3, 1, 180, 180}, {4, 1, 1044, 300}};
        for (int[] c : cases) {
            // showType 1 gets an "images" array of two URLs; every other type gets a single
            // "image" URL named after its showType.
            String images = c[0] == 1 ? "\"images\":[\"" + PIC + "1.png\",\"" + PIC + "2.png\"]" : "\"image\":\"" + PIC + c[0] + ".png\"";
            manager.messageReceived(push(1, 0, id(), unfold(c[0], images)));
            Dialog dialog = waitDialog();
            List<Bitmap> bitmaps = new ArrayList<>();
            // Walks the dialog's whole view tree so every BitmapDrawable is counted and its size
            // checked, wherever the layout puts it.
            collect(dialog.getWindow().getDecorView(), bitmaps);
            assertEquals(c[1], bitmaps.size());
            for (Bitmap bitmap : bitmaps) {
                assertEquals(c[2], bitmap.getWidth());
                assertEquals(c[3], bitmap.getHeight());
            }
            // Without this dismiss, waitDialog would return the previous case's dialog at once.
            dismiss();
        }

        // 图片加载失败：不弹窗，并放行同一workId
        Bundle bad = push(1, 60, id(), unfold(3, "\"image\":\"http://dev.service.example/missing.png\""));
        assertFalse(manager.messageReceived(bad));
        // Each poll is itself a send. It keeps returning true (dropped) until the failed image
        // load releases the workId, and then returns false.
        Jobs.waitFor("失败后放行", () -> !manager.messageReceived(bad));
        assertNull(PushDialogManager.getInstance().getDialog());
    }

    private static final String PIC = "http://dev.service.example/pic/";

    private static String unfold(int showType, String images) {
        return "{\"content\":\"pics\",\"unfold\":{\"showType\":" + showType + "," + images + "}}";
    }

    private static String id() {
        // nanoTime plus a counter, so two calls within the same nanosecond still differ.
        return "w" + System.nanoTime() + "-" + seq++;
    }

    private static Bundle push(int msgType, int expire, String workId, String data) {
        Bundle b = new Bundle();
        b.putInt("msgType", msgType);
        b.putInt("expire", expire);
        b.putString("workId", workId);
        b.putString("data", data);
        return b;
    }

    /**
     * Fails through Jobs.waitFor's 15-second timeout if no dialog appears, then also requires the
     * dialog to be showing.
     */
    private static Dialog waitDialog() {
        Jobs.waitFor("弹窗", () -> PushDialogManager.getInstance().getDialog() != null);
        Dialog dialog = PushDialogManager.getInstance().getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * A no-op when nothing is shown. Otherwise it waits until the manager stops reporting this
     * dialog, so the next step starts after the dismiss has been handled.
     */
    private static void dismiss() {
        Dialog dialog = PushDialogManager.getInstance().getDialog();
        if (dialog != null) {
            dialog.dismiss();
            Jobs.waitFor("关闭", () -> PushDialogManager.getInstance().getDialog() != dialog);
        }
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search; the loop condition doubles as the ViewGroup check, so leaf views skip
     * the loop.
     */
    private static void collect(View view, List<Bitmap> bitmaps) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            bitmaps.add(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), bitmaps);
        }
    }
}
