package com.miveto.momo.helpers.alipay;

import java.util.Map;

/**
 * The map the pay call returns: "resultStatus" ("9000" means paid), "result" and "memo". A
 * missing key reads as null.
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
