package com.taltaria.demo.util.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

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

    //将JSON字符串转换成JavaBean；不是这种JSON（如出错时的网页）时返回null
    public static <T> T jsonToObject(String json, Class<T> tClass) {
        try {
            return gson.fromJson(json, tClass);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    //将Json字符串转换成ArrayList或者List<T>
    public static <T> T jsonToObject(String json, Type type) {
        // Use this overload with a TypeToken type for generic lists, since a Class loses the
        // element type. Like the overload above, it returns null for text that is not such JSON.
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
