/*
 * Holds the logged-in user as static fields shared across the app. init restores the username,
 * password hash and uid from preferences, and login fills them from a login reply. updateInfo adds
 * profile details from a user info reply, and logout resets every field to its default. Only init
 * touches preferences; nothing here writes them.
 */
package com.taltaria.demo.database.userInfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltaria.demo.database.bean.response.LoginResponse;
import com.taltaria.demo.database.bean.response.UserInfoResponse;
import com.taltaria.demo.database.constant.Constant;

/**
 * 当前登录用户（静态状态）
 */
public class UserInfo {

    public static boolean logState = false;
    public static int uid;
    public static String username;
    public static String md5Password;
    public static String imgSrc;
    public static int vipStatus;
    public static boolean isExpire;
    // 到期时间，单位秒
    public static long expireTime;
    // 积分
    public static int jiFen;

    // 读取保存的登录信息
    public static void init(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Constant.USER_INFO_PREFERENCE_NAME, Context.MODE_PRIVATE);
        username = pref.getString(Constant.USER_INFO_USERNAME_KEY_NAME, null);
        md5Password = pref.getString(Constant.USER_INFO_PASSWORD_KEY_NAME, null);
        uid = pref.getInt(Constant.USER_INFO_UID_KEY_NAME, 0);
        // Logged in only when both the username and the password hash were stored; a stored uid
        // alone doesn't count.
        logState = username != null && md5Password != null;
    }

    public static void login(LoginResponse loginResponse, String password) {
        logState = true;
        uid = loginResponse.getUid();
        username = loginResponse.getUsername();
        // Stores whatever the caller passes; login does no hashing itself.
        md5Password = password;
    }

    public static void logout() {
        logState = false;
        uid = 0;
        username = null;
        md5Password = null;
        imgSrc = null;
        vipStatus = 0;
        isExpire = false;
        expireTime = 0;
        jiFen = 0;
    }

    // 更新个人信息，响应中没有用户时抛出异常
    public static void updateInfo(UserInfoResponse userInfoResponse) throws Exception {
        // Checked before any field changes, so a failed update leaves the earlier values in place.
        if (userInfoResponse.getUsername() == null) {
            throw new Exception("no user");
        }
        username = userInfoResponse.getUsername();
        imgSrc = userInfoResponse.getImgSrc();
        vipStatus = userInfoResponse.getVipStatus();
        expireTime = userInfoResponse.getExpireTime();
        // For example, expireTime 1700000000 s becomes 1700000000000 ms, and isExpire is true once
        // the current millisecond time is past it.
        isExpire = expireTime * 1000L < System.currentTimeMillis();
        jiFen = userInfoResponse.getJiFen();
    }
}
