/*
 * Tests small utilities under Robolectric: OkHttpUtil requests against the backend stub,
 * BrowserUtil intents, PermissionRequester, Timer and GsonUtil round trips. It also covers
 * MyApplication's foreground count, activity stack, dp conversion and network check. Network
 * results are collected through the into callback and awaited with Jobs.waitFor.
 */
package com.taltaria.demo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.reflect.TypeToken;
import com.taltaria.demo.Jobs;
import com.taltaria.demo.database.bean.entity.SecondaryCategory;
import com.taltaria.demo.database.bean.response.SentenceEvaluateResponse;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.json.GsonUtil;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.taltaria.demo.util.permission.PermissionRequester;
import com.taltaria.demo.util.timer.Timer;
import com.taltaria.demo.util.web.BrowserUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * Base URL for both the evaluation upload and the recording download.
     */
    private static final String HOST = "http://dev.service.example";

    @Before
    public void setUp() {
        Jobs.backend();
    }

    @Test
    public void libraryCallsReachBackendAndBrowser() throws Exception {
        byte[] recording = "recorded audio bytes".getBytes();
        File file = File.createTempFile("rec", ".m4a");
        Files.write(file.toPath(), recording);
        // post receives a File alongside plain fields: the recording, the index and the sentence
        // to evaluate.
        HashMap<String, Object> params = new HashMap<>();
        params.put("file", file);
        params.put("IdIndex", 0);
        params.put("sentence", "Hello big world");
        AtomicReference<Object> body = new AtomicReference<>();
        OkHttpUtil.post(HOST + "/test/eval/", params, into(body));
        Jobs.waitFor("评测", () -> body.get() != null);
        SentenceEvaluateResponse.SentenceEvaluateData data = GsonUtil.jsonToObject(
                new String((byte[]) body.get()), SentenceEvaluateResponse.class).getData();
        // The sentence has three words, so the evaluation lists three, and the last one is world.
        assertEquals(3, data.getWords().size());
        assertEquals("world", data.getWords().get(2).getContent());

        // 取回上传的录音
        AtomicReference<Object> audio = new AtomicReference<>();
        // The evaluation's URL is joined under /voa/, and the bytes fetched from there must equal
        // the recording that was written.
        OkHttpUtil.get(HOST + "/voa/" + data.getURL(), into(audio));
        Jobs.waitFor("录音", () -> audio.get() != null);
        assertArrayEquals(recording, (byte[]) audio.get());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The browser helper starts an ACTION_VIEW intent whose data is exactly the given URL.
        BrowserUtil.openWebByDefaultBrowser(activity, HOST + "/ad/1.png");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(HOST + "/ad/1.png", intent.getDataString());
    }

    @Test
    public void permissionRequesterAsksOnlyForMissing() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // RECORD_AUDIO is granted beforehand, so only READ_PHONE_STATE is requested, and
        // requestPermissions returns false while a request is made.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionRequester requester = new PermissionRequester(new String[]{
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE});
        assertFalse(requester.requestPermissions(activity, 1));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        assertEquals(1, request.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With both permissions granted it returns true and makes no new request, so the last
        // request is still the same object.
        assertTrue(requester.requestPermissions(activity, 2));
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void foregroundAndActivityStackFollowLifecycles() throws Exception {
        // 前面测试留下未停止的Activity，计数归零
        Field count = MyApplication.class.getDeclaredField("activityCount");
        count.setAccessible(true);
        // The count is static, so it is zeroed by reflection with a null target.
        count.setInt(null, 0);
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(MyApplication.isForeground());
        a.pause().stop();
        // a is stopped but b is still started, so the app stays in the foreground while any
        // counted activity is started.
        assertTrue(MyApplication.isForeground());
        b.pause().stop();
        assertFalse(MyApplication.isForeground());
        b.restart();
        assertTrue(MyApplication.isForeground());
        // 不在栈顶的页面销毁后也出栈
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        // b sits below c on the stack when it is destroyed, yet it is still removed. After c goes
        // too, a is the one popped.
        b.pause().stop().destroy();
        c.pause().stop().destroy();
        assertSame(a.get(), MyApplication.popActivity());
    }

    // 计时器停止后一秒内重新开始：只有一个线程计秒
    @Test
    public void timerRestartCountsOnce() throws Exception {
        Timer timer = new Timer();
        timer.startTiming();
        Jobs.waitFor("计时一秒", () -> (int) ReflectionHelpers.getField(timer, "sec") == 1);
        timer.stopTiming();
        timer.startTiming();
        Thread.sleep(1500);
        // Staying under 2 within 1500 ms leaves no room for a second thread counting alongside the
        // first.
        assertTrue((int) ReflectionHelpers.getField(timer, "sec") < 2);
    }

    @Test
    @Config(qualifiers = "440dpi")
    public void dpPixelTruncateAndNetworkCheck() {
        // 密度2.75：截断而非四舍五入
        assertEquals(8, MyApplication.dpToPixel(3));
        // At 440 dpi the density is 440 / 160 = 2.75. 3 dp is 8.25 px, kept as 8, and 10 px is
        // about 3.64 dp, kept as 3 where rounding would give 4.
        assertEquals(3, MyApplication.pixelToDP(10));

        Application app = RuntimeEnvironment.getApplication();
        // The default shadow network counts as connected, and a null context gives false.
        assertTrue(MyApplication.isNetworkConnected(app));
        assertFalse(MyApplication.isNetworkConnected(null));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // This info is built with isAvailable false and counts as not connected even though its
        // state is CONNECTED. A null active network also gives false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.CONNECTED));
        assertFalse(MyApplication.isNetworkConnected(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(MyApplication.isNetworkConnected(app));
    }

    @Test
    public void gsonKeepsEmptySlotsAndListElements() {
        String[] wavs = new String[3];
        wavs[1] = "a.m4a";
        // Null slots of the array survive the round trip, so indexes 0 and 2 read back as null.
        assertArrayEquals(wavs, GsonUtil.jsonToObject(GsonUtil.objectToJson(wavs, String[].class), String[].class));
        SecondaryCategory world = new SecondaryCategory();
        world.setCategoryid("7");
        ArrayList<SecondaryCategory> list = new ArrayList<>();
        list.add(new SecondaryCategory());
        list.add(world);
        // The list is written through the raw ArrayList type and read with a TypeToken, so
        // elements come back as SecondaryCategory. The one made with the no-arg constructor reads
        // categoryid as "0".
        List<SecondaryCategory> back = GsonUtil.jsonToObject(GsonUtil.objectToJson(list, ArrayList.class),
                new TypeToken<ArrayList<SecondaryCategory>>() {
                }.getType());
        assertEquals("0", back.get(0).getCategoryid());
        assertEquals("7", back.get(1).getCategoryid());
    }

    /**
     * On failure it stores the IOException, and on success the whole body as bytes, so a non-null
     * value marks completion either way.
     */
    private static Callback into(AtomicReference<Object> out) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                out.set(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                out.set(response.body().bytes());
            }
        };
    }
}
