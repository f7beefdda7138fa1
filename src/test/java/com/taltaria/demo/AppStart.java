/*
 * Launches the real app from its manifest launcher activity and reports where it settles. start()
 * brings up the backend stub, resolves the launcher activity and hands its Intent to
 * runUntilUserWaits. That method keeps its own stack of ActivityControllers: it opens each
 * activity the top one starts, and pops finishing ones while passing their results down. The top
 * activity and the latest showing dialog are then printed. saveScreen lays both out at display
 * size and draws them into the PNG at SCREEN.
 */
package com.taltaria.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendStub;

/**
 * 启动：像手机一样运行应用（不是测试，Surefire 的普通运行不会选中它）。
 * 启动后端替身，打开清单里的启动 Activity，像 Android 的 Activity 管理器那样打开应用启动的每个
 * Activity 并交回结果，运行主线程，直到应用等待用户；然后打印前台 Activity 与弹窗标题，保存屏幕 PNG。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * A relative path, resolved against the working directory of the run.
     */
    private static final String SCREEN = "target/start-screen.png";

    @Test
    public void start() throws Exception {
        BackendStub.start();
        Application app = RuntimeEnvironment.getApplication();
        // A MAIN/LAUNCHER Intent limited to the app's package resolves to the manifest's launcher
        // activity; setClassName then makes it explicit so launch() can load the class by name.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        launcher.setClassName(info.packageName, info.name);
        Activity top = runUntilUserWaits(launcher);
        System.out.println("前台 Activity: " + top.getClass().getName());
        // The latest dialog created may already be dismissed, hence the isShowing check before
        // printing and drawing it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("弹窗标题: " + firstText(dialog.getWindow().getDecorView()));
        }
        saveScreen(top, dialog);
        System.out.println("屏幕截图: " + SCREEN);
    }

    /** 打开 Activity 并运行，直到 3 秒内没有 Activity 打开或结束（应用在等待用户）。 */
    static Activity runUntilUserWaits(Intent intent) throws Exception {
        // Mirrors the back stack: peek() is the foreground activity, and push puts new activities
        // on top.
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        // Remembers the request that started each activity, so its result can go back with the
        // right request code when it finishes.
        Map<Activity, ShadowActivity.IntentForResult> startedFor = new HashMap<>();
        stack.push(launch(intent));
        // quietSince resets on every open or finish. The loop stops after 3000 ms with neither
        // happening, or when the stack empties.
        long quietSince = System.currentTimeMillis();
        while (!stack.isEmpty() && System.currentTimeMillis() - quietSince < 3000) {
            Thread.sleep(100);
            // Sleeping and advancing the looper clock by the same 100 ms keeps the app's posted
            // delays roughly in step with real time.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Activity top = stack.peek().get();
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                // 新页面盖住当前页面
                stack.peek().pause().stop();
                stack.push(launch(started.intent));
                startedFor.put(stack.peek().get(), started);
                quietSince = System.currentTimeMillis();
                // Skip the finish scan this round, so the new top gets a looper pass first.
                continue;
            }
            // ArrayDeque iterates from the head, so the top of the stack is checked first.
            for (ActivityController<? extends Activity> controller : stack) {
                if (!controller.get().isFinishing()) {
                    continue;
                }
                // 结束的页面出栈，把结果交回下面的页面
                boolean wasTop = controller == stack.peek();
                stack.remove(controller);
                ShadowActivity.IntentForResult finished = startedFor.remove(controller.get());
                // The shadow is taken before destroy so the result code and result Intent set by
                // the finishing activity can still be read.
                ShadowActivity shadow = shadowOf(controller.get());
                controller.pause().stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    // A negative requestCode means no result was asked for, so none is delivered.
                    if (finished != null && finished.requestCode >= 0) {
                        shadowOf(stack.peek().get()).receiveResult(finished.intent, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    // restart().resume() takes the revealed activity through onRestart, onStart
                    // and onResume.
                    stack.peek().restart().resume();
                }
                quietSince = System.currentTimeMillis();
                // break, because the deque was modified during iteration; any other finishing
                // activity is handled on a later round.
                break;
            }
        }
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // The started Intent must name an explicit component class, as the launcher Intent does
        // after setClassName.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String firstText(View view) {
        // Returns the first non-empty TextView text in depth-first order, or null if there is
        // none.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** 按屏幕大小量好并排好视图（高为 0 时按内容定高） */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), height == 0
                ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Laying out at (0, 0) makes getWidth and getHeight equal the measured size that
        // saveScreen uses for the bitmap and for centring.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static void saveScreen(Activity top, Dialog dialog) throws Exception {
        View screen = top.getWindow().getDecorView();
        // At xhdpi (density 2), 360 x 640 dp gives a 720 x 1280 px decor view.
        layout(screen, top.getResources().getDisplayMetrics().widthPixels, top.getResources().getDisplayMetrics().heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            // 弹窗是另一个窗口，居中画在页面上
            View window = dialog.getWindow().getDecorView();
            // The dialog is 90% of the screen width with its height taken from its content: 720 *
            // 9 / 10 = 648 px wide, shifted right by (720 - 648) / 2 = 36 px.
            layout(window, screen.getWidth() * 9 / 10, 0);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(SCREEN)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
