/*
 * Shared names and values for the app: preference file and key names, request codes, regular
 * expressions for checking input, a date format, URL prefixes and a listening type. Only APP_NAME
 * changes at runtime. init fills it from the welcome activity, so init must run before anything
 * reads the name.
 */
package com.taltaria.demo.database.constant;

import android.content.pm.PackageManager;

import com.taltaria.demo.page.welcome.WelcomeActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constant {

    /**
     * Null until init succeeds, and a failed lookup leaves it unchanged.
     */
    public static String APP_NAME;
    public static final String CHARSET_NAME = "UTF-8";
    /**
     * SharedPreferences
     */
    public static final String USER_INFO_PREFERENCE_NAME = "userInfo";
    public static final String USER_INFO_USERNAME_KEY_NAME = "username";
    public static final String USER_INFO_PASSWORD_KEY_NAME = "password";
    public static final String USER_INFO_UID_KEY_NAME = "uid";
    public static final String USER_INFO_LASTDATE_KEY_NAME = "lastDate";

    public static final String PERMISSION_PREFERENCE_NAME = "permission";
    public static final String READ_PHONE_STATE_PERMISSION_KEY_NAME = "readPhoneState";
    public static final String READ_EXTERNAL_STORAGE_PERMISSION_KEY_NAME = "readExternalStorage";
    public static final String WRITE_EXTERNAL_STORAGE_PERMISSION_KEY_NAME = "writeExternalStorage";
    public static final String RECORD_AUDIO_PERMISSION_KEY_NAME = "recordAudio";
    public static final String AGREE_PRIVACY_KEY_NAME = "agreePrivacy";

    public static final String AUDIO_RECORD_PREFERENCE_NAME = "audioRecord";

    /**
     * Request Code
     */
    public static final int OPENING_AD_INTENT_REQUEST_CODE = 0;
    public static final int LOGIN_INTENT_REQUEST_CODE = 1;
    public static final int REGISTER_INTENT_REQUEST_CODE = 2;
    public static final int VIP_CENTER_INTENT_REQUEST_CODE = 3;
    /**
     * Equal to LOGIN_INTENT_REQUEST_CODE, but permission results and activity results arrive
     * through separate callbacks.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * 手机号码 邮箱 密码 正则表达式
     */
    public static final String phoneNumberRegexPattern = "^1[0-9]{10}$";
    public static final String emailRegexPattern = "^[A-Za-z0-9_-]+@[A-Za-z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$";
    /**
     * Accepts six to sixteen letters, digits or underscores, so a five-character password fails.
     */
    public static final String passwordRegexPattern = "^[A-Za-z0-9_]{6,16}$";

    /**
     * 日期格式化
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);

    /**
     * 图片路径与音频路径前缀
     */
    public static final String PIC_URL_PREFIX = "http://dev.iyuba.cn/";
    public static final String WAV_URL_PREFIX = "http://userspeech.iyuba.cn/voa/";
    /**
     * 听力类型
     */
    public static final String TOPIC = "englishlistenandread";

    /**
     * Reads the installed label of this app through PackageManager. On NameNotFoundException it
     * only prints the stack trace.
     */
    public static void init(WelcomeActivity welcomeActivity) {
        try {
            String packageName = welcomeActivity.getApplication().getPackageName();
            PackageManager packageManager = welcomeActivity.getPackageManager();
            APP_NAME = packageManager.getPackageInfo(packageName, 0).applicationInfo
                    .loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
