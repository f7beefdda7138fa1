/*
 * Sends asynchronous GET and multipart POST requests through one shared OkHttpClient. Results
 * reach the caller's okhttp3 Callback on OkHttp's worker threads, not on the calling thread, so UI
 * work there must be posted back.
 */
package com.taltaria.demo.util.network;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * OkHttpUtil封装方法
 * 提供get方法和post方法，在每个小页面中构建实现各自OkHttp的回调方法即可。
 */
public class OkHttpUtil {
    /**
     * One client for every call lets requests share its connection pool, and connect, read and
     * write each give up after 30 seconds.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * 网页get请求
     *
     * @param url      url地址
     * @param callback 回调函数
     */
    public static void get(String url, Callback callback) {
        final Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * 上传键值对和图片
     *
     * @param postMap  键值对,图片文件
     * @param url      url地址
     * @param callback 回调函数
     */
    public static void post(String url, HashMap<String, Object> postMap, Callback callback) {

        MultipartBody.Builder builder = new MultipartBody.Builder();
        // FORM sets the multipart/form-data type that form uploads use.
        builder.setType(MultipartBody.FORM);
        for (String key : postMap.keySet()) {
            Object value = postMap.get(key);
            if (!(value instanceof File)) {
                // Non-File values are sent as text parts through toString(), so an Integer 5 is
                // sent as "5".
                builder.addFormDataPart(key, value.toString());
                continue;
            }
            //如果为文件，放入Part中
            File file = (File) value;
            // File parts take the file's name and a null media type, so no Content-Type header is
            // written for that part.
            builder.addFormDataPart(key, file.getName(), RequestBody.create(null, file));
        }
        final MultipartBody body = builder.build();

        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        okHttpClient.newCall(request).enqueue(callback);
    }
}
