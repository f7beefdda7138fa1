/*
 * Read-only holder for a sign-in reply: the result code, the numeric uid and the username.
 * RegisterActivity also reads its registration reply into this class and checks for result "111".
 */
package com.taltaria.demo.database.bean.response;

/**
 * 登录响应，result 为 "101" 时登录成功
 */
public class LoginResponse {

    private String result;
    private int uid;
    private String username;

    public String getResult() {
        return result;
    }

    public int getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }
}
