/*
 * Behaves exactly as a CheckedTextView; both constructors only pass through, so it can be built in
 * code or inflated from a layout.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * One payment method in the pay dialog (Alipay or WeChat); the chosen one is checked.
 */
public class PayMethodButton extends CheckedTextView {

    public PayMethodButton(Context context) {
        super(context);
    }

    public PayMethodButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
