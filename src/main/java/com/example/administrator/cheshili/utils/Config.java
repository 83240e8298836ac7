package com.example.administrator.cheshili.utils;

/**
 * 用于程序中的常量配置
 */
public class Config {
    /**
     * 判断app程序是否第一次加载
     */
    public static final String IS_APP_FRIST_START = "isAppFirstStart";
}
