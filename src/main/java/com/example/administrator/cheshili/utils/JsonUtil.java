/*
 * Serializes any object to JSON text with fastjson.
 */
package com.example.administrator.cheshili.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON工具
 */
public class JsonUtil {

    public static String objectToString(Object object) {
        return JSON.toJSONString(object);
    }
}
