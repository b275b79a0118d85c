package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay payment SDK's PayTask: the real SDK sends the order to Alipay's own
 * servers, which no run here may reach. It has only the member the app calls and pays nothing:
 * every order ends unpaid, with the failure status of Alipay's result string, unless a test sets
 * another answer.
 */
public class PayTask {

    /** Always unpaid: status 4000 (the order was not paid), in the form that the app parses. */
    public static final String UNPAID = "resultStatus={4000};memo={Alipay is not available here};result={}";

    /** The answer to every order; only a test sets another (8000: the payment is being confirmed). */
    public static String answer = UNPAID;

    /**
     * The activity is ignored; the SDK shows its payment pages over it.
     */
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return answer;
    }
}
