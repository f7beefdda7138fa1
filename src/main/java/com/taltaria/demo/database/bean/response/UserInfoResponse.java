/*
 * User info reply: username, avatar source, VIP status, expiry time and jiFen. UserInfo.updateInfo
 * copies it and treats a null username as no user.
 */
package com.taltaria.demo.database.bean.response;

/**
 * 用户信息响应，没有用户时 username 为空
 */
public class UserInfoResponse {

    private String username;
    private String imgSrc;
    private int vipStatus;
    /**
     * UserInfo reads this as seconds: updateInfo multiplies it by 1000 before comparing it with
     * the current time.
     */
    private long expireTime;
    private int jiFen;

    public String getUsername() {
        return username;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public int getVipStatus() {
        return vipStatus;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public int getJiFen() {
        return jiFen;
    }
}
