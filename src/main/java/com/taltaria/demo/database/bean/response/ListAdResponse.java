/*
 * Holds the ad list reply. Each Data entry exposes only its pic and desc1 strings, through getters
 * with no setters.
 */
package com.taltaria.demo.database.bean.response;

import java.util.List;

/**
 * 广告列表响应，服务器返回此对象的数组，取第一个的 data
 */
public class ListAdResponse {

    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    // 单条广告
    public static class Data {

        private String pic;
        private String desc1;

        public String getPic() {
            return pic;
        }

        public String getDesc1() {
            return desc1;
        }
    }
}
