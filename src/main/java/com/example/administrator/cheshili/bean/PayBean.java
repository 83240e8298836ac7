/*
 * Payment order fields, all kept as public strings.
 */
package com.example.administrator.cheshili.bean;

/**
 * 支付订单信息
 */
public class PayBean {

    public String OrderID;
    public String OrderDesc;
    public String WToken;
    public String Total;
}
