/*
 * Starts the app: it loads constants, user info and the private "permission" preferences, then
 * launches the opening ad, and draws its layout only once the ad returns RESULT_OK. render()
 * decides between two paths from four stored permission flags: a non-cancelable dialog that
 * requests the four permissions, or the analytics setup followed by the privacy step. A grant
 * reached either directly in the dialog or through onRequestPermissionsResult stores the flags and
 * joins that same path. renderPrivacyDialog() runs on a worker thread and either shows
 * PrivacyDialog or fetches the news categories, upserts them with LitePal and opens
 * NewsListActivity, finishing this activity. The isFirst flag, shared with the fetch callback,
 * decides whether a failed fetch saves the default categories.
 */
package com.taltaria.demo.page.welcome;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.custom.privacyDialog.PrivacyDialog;
import com.taltaria.demo.database.bean.entity.PrimaryCategory;
import com.taltaria.demo.database.bean.entity.SecondaryCategory;
import com.taltaria.demo.database.bean.response.NewsCategoryResponse;
import com.taltaria.demo.database.constant.Constant;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.ad.OpeningAdActivity;
import com.taltaria.demo.page.newsList.NewsListActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.json.GsonUtil;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.taltaria.demo.util.permission.PermissionRequester;
import com.mob.MobSDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

public class WelcomeActivity extends AppCompatActivity {
    private ImageView logo;
    /**
     * Opened in initData() from the "permission" file and read by render(), the permission
     * callbacks and the privacy thread, so initData() must run before any of them.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Cleared only on the branch where the privacy agreement is already stored; while it is still
     * true, a failed or unusable category fetch saves PrimaryCategory.init() as the default
     * categories.
     */
    private boolean isFirst = true;

    //申请权限结果的回调方法
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are ignored, so no flags are written and the activity stays open.
        if (requestCode == Constant.PERMISSION_REQUEST_CODE) {
            boolean allPermissionGranted = true;
            for (int grantResult: grantResults) {
                // The values are ANDed together, so a single denied entry leaves the result false
                // no matter what follows.
                allPermissionGranted = allPermissionGranted && grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (allPermissionGranted) {
                //持久化保存权限许可
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // These are the same four keys render() checks, so once all are written the
                // permission dialog is skipped on later launches.
                editor.putBoolean("readPhoneState", true);
                editor.putBoolean("readExternalStorage", true);
                editor.putBoolean("writeExternalStorage", true);
                editor.putBoolean("recordAudio", true);
                editor.apply();
                //为友盟设置了初始化信息
                UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
                //把页面收集模式设置为自动埋点
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                //为Mob设置了隐私声明结果
                MobSDK.submitPolicyGrantResult(true, null);
                //弹出用户隐私保护协议
                renderPrivacyDialog();
            } else {
                //提醒用户拒绝权限后关闭应用
                CustomToast.renderCustomToast(this, MyApplication.getAppResources().getString(R.string.permission_deny));
                // Denial closes the welcome screen after the toast, without reaching the analytics
                // setup or the category fetch.
                finish();
            }
        }
    }

    //Activity返回结果的回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the opening ad is taken as its return, and only then is the layout drawn.
        if (requestCode == Constant.OPENING_AD_INTENT_REQUEST_CODE && resultCode == RESULT_OK) {
            render();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the ad starts, so sharedPreferences is ready by the time onActivityResult
        // calls render().
        initData();
        // No content view is set here; the layout appears only when render() runs from
        // onActivityResult with the ad request code and RESULT_OK.
        OpeningAdActivity.actionStart(this);
    }

    private void initData() {
        Constant.init(this);
        UserInfo.init(this);
        // MODE_PRIVATE keeps the flags to this app; keys that were never written read as false
        // below.
        sharedPreferences = this.getSharedPreferences("permission", Context.MODE_PRIVATE);
    }

    private void render() {
        // Sets the layout first, so the logo lookup in the else branch can find its view.
        setContentView(R.layout.activity_welcome);
        //取得权限许可
        boolean readPhoneState = sharedPreferences.getBoolean("readPhoneState", false);
        boolean readExternalStorage = sharedPreferences.getBoolean("readExternalStorage", false);
        boolean writeExternalStorage = sharedPreferences.getBoolean("writeExternalStorage", false);
        boolean recordAudio = sharedPreferences.getBoolean("recordAudio", false);
        //判断是否拿到所有权限许可
        if (readPhoneState && readExternalStorage && writeExternalStorage && recordAudio) {
            //为友盟设置了初始化信息
            UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
            //把页面收集模式设置为自动埋点
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            //为Mob设置了隐私声明结果
            MobSDK.submitPolicyGrantResult(true, null);
            //弹出用户隐私保护协议
            renderPrivacyDialog();
        } else {
            // The logo is made visible only on the path that asks for permissions.
            logo = findViewById(R.id.activity_welcome_logo);
            logo.setVisibility(View.VISIBLE);
            //弹出权限申请对话框
            renderPermissionDialog();
        }
    }

    private void renderPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(MyApplication.getAppResources()
                .getString(R.string.activity_welcome_permission_dialog_title));
        builder.setMessage(MyApplication.getAppResources()
                .getString(R.string.activity_welcome_permission_dialog_message));
        //无法直接返回
        builder.setCancelable(false);
        //用户接受权限请求
        builder.setPositiveButton(MyApplication.getAppResources()
                .getString(R.string.agree), (dialogInterface, i) -> {
            //申请权限
            String[] permissions = {
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO};
            // On a true return, this branch runs the same storing, analytics setup and privacy
            // step as the granted branch of onRequestPermissionsResult.
            PermissionRequester requester = new PermissionRequester(permissions);
            if (requester.requestPermissions(this, Constant.PERMISSION_REQUEST_CODE)) {
                //持久化保存权限许可
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("readPhoneState", true);
                editor.putBoolean("readExternalStorage", true);
                editor.putBoolean("writeExternalStorage", true);
                editor.putBoolean("recordAudio", true);
                editor.apply();
                //为友盟设置了初始化信息
                UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
                //把页面收集模式设置为自动埋点
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                //为Mob设置了隐私声明结果
                MobSDK.submitPolicyGrantResult(true, null);
                //弹出用户隐私保护协议
                renderPrivacyDialog();
            }
            /*
             * 在onRequestPermissionsResult接口处理结果
             */
        });
        //用户拒绝权限请求
        builder.setNegativeButton(MyApplication.getAppResources()
                .getString(R.string.refuse), (dialogInterface, i) -> finish());
        // Being non-cancelable, the dialog can only be left through the agree button or the refuse
        // button, and refuse finishes the activity.
        builder.show();
    }

    private void renderPrivacyDialog() {
        //开启新线程
        new Thread() {
            // Holds the outer activity so that the dialog and the fragment transaction use it from
            // inside the anonymous Thread.
            private final WelcomeActivity welcomeActivity = WelcomeActivity.this;
            @Override
            public void run() {
                try {
                    //判断是否同意用户隐私保护协议
                    boolean agreePrivacy = sharedPreferences.getBoolean("agreePrivacy", false);
                    if (!agreePrivacy) {
                        //暂停500毫秒
                        sleep(500);
                        //在UI线程中弹出用户隐私协议对话框
                        PrivacyDialog privacyDialog = new PrivacyDialog(welcomeActivity);
                        // The fragment transaction is posted to the UI thread;
                        // commitAllowingStateLoss lets the commit go through even if the activity
                        // state has already been saved.
                        runOnUiThread(() -> welcomeActivity.getSupportFragmentManager().beginTransaction()
                                .add(privacyDialog, "PrivacyDialog").commitAllowingStateLoss());
                    } else {
                        // Cleared before the fetch starts, so a failure on this path leaves the
                        // stored categories untouched.
                        isFirst = false;
                        initNewsCategoryAndJumpToNewsListActivity();
                    }
                } catch (InterruptedException e) {
                    // Only sleep() can throw here; if it does, neither the dialog nor the fetch
                    // happens.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void initNewsCategoryAndJumpToNewsListActivity() {
        OkHttpUtil.get("https://speech.iyuba.cn/news/getAllNewsfromNew.jsp",
                new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        // The body is read once and parsed before the status check; a null result
                        // or null data is routed to onFailure below.
                        NewsCategoryResponse result = GsonUtil.jsonToObject(response.body().string(),
                                NewsCategoryResponse.class);
                        //错误状态、非JSON应答或没有数据时，与请求失败一样处理
                        if (!response.isSuccessful() || result == null || result.getData() == null) {
                            // Reusing onFailure means a bad response still opens the news list,
                            // after seeding defaults while isFirst is true.
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        List<NewsCategoryResponse.NewsCategory> newsCategories = result.getData();
                        for (NewsCategoryResponse.NewsCategory newsCategory : newsCategories) {
                            PrimaryCategory primaryCategory = new PrimaryCategory();
                            // The server category is split on "-" into source and name; for
                            // example "abc-World" gives newsfrom "abc" and category "World".
                            primaryCategory.setNewsfrom(newsCategory.getCategory().split("-")[0]);
                            primaryCategory.setCategory(newsCategory.getCategory().split("-")[1]);
                            List<NewsCategoryResponse.NewsCategory.DetailedCategory> detailedCategories = newsCategory.getCates();
                            List<SecondaryCategory> secondaryCategories = new ArrayList<>();
                            // An empty SecondaryCategory always takes index 0, ahead of the
                            // server's entries; three detailed categories therefore produce a list
                            // of four.
                            secondaryCategories.add(new SecondaryCategory());
                            for (NewsCategoryResponse.NewsCategory.DetailedCategory detailedCategory : detailedCategories) {
                                SecondaryCategory secondaryCategory = new SecondaryCategory();
                                secondaryCategory.setCategoryid(detailedCategory.getCategoryid());
                                secondaryCategory.setCategory(detailedCategory.getCategory());
                                secondaryCategories.add(secondaryCategory);
                            }
                            // The secondary list is stored as a single JSON string on the primary
                            // row instead of in separate rows.
                            primaryCategory.setSecondaryCategoryListString(GsonUtil.objectToJson(secondaryCategories, ArrayList.class));
                            // This is an upsert keyed on newsfrom: an unseen source is inserted,
                            // while an existing source has only its secondary list string
                            // rewritten.
                            List<PrimaryCategory> primaryCategories = LitePal.where("newsfrom = ?",
                                    primaryCategory.getNewsfrom()).find(PrimaryCategory.class);
                            if (primaryCategories.size() == 0) {
                                primaryCategory.save();
                            } else {
                                // A fresh instance is used so that updateAll writes only the field
                                // set on it, and the stored category name is left as it was.
                                PrimaryCategory categoryUpdate = new PrimaryCategory();
                                categoryUpdate.setSecondaryCategoryListString(
                                        primaryCategory.getSecondaryCategoryListString());
                                categoryUpdate.updateAll("newsfrom = ?",
                                        primaryCategory.getNewsfrom());
                            }
                        }
                        // Navigation happens only after every category has been written, and
                        // finish() keeps the welcome screen off the back stack.
                        NewsListActivity.actionStart(WelcomeActivity.this);
                        WelcomeActivity.this.finish();
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        e.printStackTrace();
                        if (isFirst) {
                            // Defaults are saved only while isFirst is true.
                            LitePal.saveAll(PrimaryCategory.init());
                        }
                        // Whether or not the fetch succeeded, the user always moves on to the news
                        // list.
                        NewsListActivity.actionStart(WelcomeActivity.this);
                        WelcomeActivity.this.finish();
                    }
                });
    }
}
