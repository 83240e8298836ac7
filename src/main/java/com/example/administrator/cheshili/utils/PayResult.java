/*
 * Parses a pay result split on semicolons, keeping resultStatus and result and ignoring other
 * parts such as memo.
 */
package com.example.administrator.cheshili.utils;

/**
 * 支付宝返回结果：resultStatus={..};result={..};memo={..}
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus=")) {
                resultStatus = value(part);
            } else if (part.startsWith("result=")) {
                result = value(part);
            }
        }
    }

    private static String value(String part) {
        // Takes the text between the first "={" and the last "}"; for example, resultStatus={9000}
        // gives 9000.
        return part.substring(part.indexOf("={") + 2, part.lastIndexOf("}"));
    }

    public String getResult() {
        return result;
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
