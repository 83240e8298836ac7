/*
 * A method name and its data text, as public strings.
 */
package com.example.administrator.cheshili.bean;

/**
 * 网页通过JS桥调用的方法及其参数（JSON文本）
 */
public class RegisterBean {

    public String method;
    public String data;
}
