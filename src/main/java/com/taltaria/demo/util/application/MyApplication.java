/*
 * Holds process-wide state for the app. onCreate sets up MultiDex, LitePal and MobSDK, stores the
 * application context and resources in statics, and records the screen metrics. As lifecycle
 * callbacks, it tracks created activities on a stack and counts started activities to tell whether
 * the app is in the foreground. The static getters return values only after onCreate has run.
 */
package com.taltaria.demo.util.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.mob.MobSDK;

import java.util.Stack;

import org.litepal.LitePal;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Pushed on create and removed on destroy, so it holds activities that have been created and
     * not yet destroyed, with the newest on top.
     */
    private static final Stack<Activity> activityStack = new Stack<>();
    private static Context context;
    private static Resources resource;
    /**
     * activityCount is the number of starts minus the number of stops; the foreground flag is
     * derived from it.
     */
    private static int activityCount = 0, widthPixels, heightPixels, densityDpi, widthDPs, heightDPs;
    private static float density;
    private static boolean isForeground = false;

    public static Context getAppContext() {
        return context;
    }

    public static Resources getAppResources() {
        return resource;
    }

    //判断网络是否连接
    public static boolean isNetworkConnected(Context context) {
        // Returns false for a null context or when there is no active network; otherwise the
        // result is the network's availability.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    //dp值转像素值
    public static int dpToPixel(int dps) {
        // The result is truncated: at density 2.75, 10 dp gives 27.5, which becomes 27 pixels.
        return (int) (dps * density);
    }

    //像素值转dp值
    public static int pixelToDP(int pixels) {
        // The result is truncated as well: 100 pixels at density 3.0 gives 33 dp.
        return (int) (pixels / density);
    }

    //获取应用在前台还是后台的状态
    public static boolean isForeground() {
        return isForeground;
    }

    //弹出栈顶Activity
    public static Activity popActivity() {
        // Stack.pop throws EmptyStackException when no activity is tracked.
        return activityStack.pop();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //启用MultiDex
        MultiDex.install(this);
        //初始化数据库框架
        LitePal.initialize(this);
        //初始化MobSDK
        MobSDK.init(this);
        // The static context and resources are assigned here, so getAppContext() and
        // getAppResources() return null until this method has run.
        context = getApplicationContext();
        resource = context.getResources();
        //Activity生命周期回调
        registerActivityLifecycleCallbacks(this);
        //取得屏幕信息
        initScreenInfo();
    }

    //取得屏幕信息
    private void initScreenInfo() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        widthPixels = displayMetrics.widthPixels;
        heightPixels = displayMetrics.heightPixels;
        density = displayMetrics.density;
        densityDpi = displayMetrics.densityDpi;
        // For example, 1080 pixels at density 2.75 gives 392.7, which is stored as 392 dp.
        widthDPs = (int) (widthPixels / density);
        heightDPs = (int) (heightPixels / density);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        //入栈
        activityStack.push(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        //用于判断应用是否在前台还是后台
        activityCount++;
        // Whenever the count changes, the flag is recomputed at once, so isForeground() reflects
        // the latest start or stop.
        updateForegroundInfo();
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        //用于判断应用是否在前台还是后台
        activityCount--;
        updateForegroundInfo();
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        //出栈
        if (!activityStack.isEmpty()) {
            // The top activity is popped. If the destroyed one is not on top, the top goes back
            // and the destroyed activity is removed from below it.
            Activity topActivity = activityStack.pop();
            if (topActivity != activity) {
                activityStack.push(topActivity);
                activityStack.remove(activity);
            }
        }
    }

    private void updateForegroundInfo() {
        // The flag is true while at least one activity is between onStart and onStop.
        isForeground = activityCount > 0;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }
}
