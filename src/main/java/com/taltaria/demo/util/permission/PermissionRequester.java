/*
 * Checks a fixed list of runtime permissions and asks the system only for those not yet granted,
 * through either a Fragment or an Activity. The answer goes to that component's
 * onRequestPermissionsResult with the given request code. Both methods return true only when every
 * permission was already granted, and in that case no request is made.
 */
package com.taltaria.demo.util.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 这个类封装申请权限的步骤
 */
public class PermissionRequester {

    private final String[] requestPermissions;


    /**
     * 构造方法　传入权限数组
     * @param requestPermissions 权限数组
     */
    public PermissionRequester(String[] requestPermissions) {
        // The array is kept by reference, so changing it later changes what is checked.
        this.requestPermissions = requestPermissions;
    }


    /**
     * 适用于fragment申请权限
     * @param activity 传入当前活动
     * @param fragment 传入当前fragment
     * @param requestCode 自定义请求码
     * @return 是否已授权
     */
    public boolean requestPermissions(Activity activity,Fragment fragment, int requestCode) {

        // Starts true so an empty permission array counts as fully granted.
        boolean hasGrantedPermissions = true;
        //这是所需要启动的权限列表
        List<String> permissionStartList = new ArrayList<>();

        //对所有权限键值进行授权，如果没有授权，加入启动列表启动
        for(String permission : requestPermissions)
        {
            // Checked against the activity because grants belong to the app, not to the fragment.
            if(ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionStartList.add(permission);
                hasGrantedPermissions = false;
            }
        }

        //如果启动列表不为空，请求权限
        if(!permissionStartList.isEmpty()) {
            String[] permissions = permissionStartList.toArray(new String[0]);
            // A false return only means a request was started, not that the user refused.
            fragment.requestPermissions(permissions, requestCode);
        }

        return hasGrantedPermissions;
    }

    /**
     * 适用于Activity申请权限
     * @param activity 传入当前活动
     * @param requestCode 权限请求码，自定义
     * @return 是否已授权
     */
    public boolean requestPermissions(Activity activity, int requestCode) {

        boolean hasGrantedPermissions = true;

        List<String> permissionStartList = new ArrayList<>();

        for(String permission : requestPermissions)
        {
            if(ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionStartList.add(permission);
                hasGrantedPermissions = false;
            }
        }

        if(!permissionStartList.isEmpty()) {
            String[] permissions = permissionStartList.toArray(new String[0]);
            // For this variant the answer goes to the activity's onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        return hasGrantedPermissions;
    }

}
