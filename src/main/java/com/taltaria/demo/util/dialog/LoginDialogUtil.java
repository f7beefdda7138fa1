/*
 * Shows a dialog that can't be cancelled and asks the user to log in. One button opens
 * LoginActivity and the other only closes the dialog, and its texts come from the app resources
 * held by MyApplication.
 */
package com.taltaria.demo.util.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.taltaria.demo.R;
import com.taltaria.demo.page.login.LoginActivity;
import com.taltaria.demo.util.application.MyApplication;

/**
 * 创建登录弹窗
 * 弹窗描述:请您登录
 * 选项:取消 跳转登录页面
 */
public class LoginDialogUtil {
    public static void createLoginDialog(Activity activity){
        //创建弹窗
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        //标题
        builder.setTitle(MyApplication.getAppResources().getString(R.string.please_login));
        //设置弹窗不可取消
        builder.setCancelable(false);
        //选项
        builder.setPositiveButton(MyApplication.getAppResources().getString(R.string.go_to_login), (dialog,which) -> {
            // AlertDialog buttons dismiss the dialog themselves, so only the navigation is needed
            // here.
            LoginActivity.actionStart(activity);
        });
        // An empty handler still shows the button, and pressing it only dismisses.
        builder.setNegativeButton(MyApplication.getAppResources().getString(R.string.cancel),(dialog,which) -> {
        });
        //设置按键监听，不拦截按键
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            // Returning false passes every key on to default handling, and because of
            // setCancelable(false), Back still does not close the dialog.
            return false;
        });
        builder.show();
    }



}
