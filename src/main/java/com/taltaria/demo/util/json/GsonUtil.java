package com.taltaria.demo.util.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * json解析
 */
public class GsonUtil {

    /**
     * One shared Gson instance is reused by all calls; Gson is thread-safe for toJson and
     * fromJson.
     */
    private static final Gson gson = new Gson();

    //将JavaBean转换成JSON字符串
    public static <T> String objectToJson(Object object, Class<T> tClass) {
        return gson.toJson(object, tClass);
    }

    //将数组转换成JSON字符串
    public static <T> String objectToJson(T[] ts, Class<T> tClass) {
        // tClass is not used here; the runtime array type drives serialization.
        return gson.toJson(ts);
    }

    //将JSON字符串转换成JavaBean
    public static <T> T jsonToObject(String json, Class<T> tClass) {
        return gson.fromJson(json, tClass);
    }

    //将Json字符串转换成ArrayList或者List<T>
    public static <T> T jsonToObject(String json, Type type) {
        // Use this overload with a TypeToken type for generic lists, since a Class loses the
        // element type.
        return gson.fromJson(json, type);
    }
}
