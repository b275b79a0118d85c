/*
 * Writes prices into TextViews and checks login input. getDisplayPrice chooses between a
 * BookItem's normal and discount price by VVPApplication.instance.currentTime; the set methods
 * format a price through sts_13006 or show four blank spaces, switching strike-through on the
 * TextView's paint. The literal text null counts as empty.
 */
package com.bravano.vvportal.helper;

import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.BookItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewTextHelper {

    public static double getDisplayPrice(BookItem item) {
        double result;

        // The discount applies only when start, end and discount price are all non-zero and the
        // current time lies strictly between start and end: with start 100 and end 200, time 150
        // gives discountPrice and time 200 gives price.
        if (item.discountStart == 0L || item.discountEnd == 0L || item.discountPrice == 0 || !((VVPApplication.instance.currentTime > item.discountStart && VVPApplication.instance.currentTime < item.discountEnd))) {
            result = item.price;
        } else {
            result = item.discountPrice;
        }

        return result;
    }

    public static void setPriceText(Resources resources, TextView tv, double price) {
        if (price == 0) {
            tv.setText("    ");
        } else {
            tv.setText(resources.getString(R.string.sts_13006, price));
        }
    }

    public static void setDiscountPriceText(Resources resources, TextView tv, double currentPrice, double discountPrice, boolean canPurchase) {
        // Struck only when the old price is above the discount: 30 against 20 shows 30 struck, 20
        // against 20 stays blank. setFlags replaces all paint flags, so the blank case also clears
        // a strike left on a reused view.
        if ((currentPrice == 0) || (currentPrice <= discountPrice)) {
            tv.setText("    ");
            tv.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        } else {
            setTextOrEmpty(tv, resources.getString(R.string.sts_13006, currentPrice));
            tv.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    public static void setPriceTextWithStrike(Resources resources, TextView tv, double discountPrice, boolean canPurchase) {
        if (discountPrice == 0) {
            tv.setText("    ");
            tv.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        } else {
            setTextOrEmpty(tv, resources.getString(R.string.sts_13006, discountPrice));
            tv.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    public static void setTextOrEmpty(TextView tv, String text) {
        if (TextUtils.isEmpty(text) || text.equals("null")) {
            tv.setText("");
        } else {
            tv.setText(text);
        }
    }

    public static boolean isValidPhoneOrEmail(String str) {
        // First tries 11 digits starting with 1, then an address shape of name@domain ending in a
        // 2 to 4 letter part.
        Pattern p = Pattern.compile("^[1][0-9]{10}$");
        Matcher m = p.matcher(str);
        if (m.matches()) {
            return true;
        } else {
            p = Pattern.compile("^[A-Z0-9a-z\\._%+-]+@[A-Za-z0-9\\.\\-]+\\.[A-Za-z]{2,4}$");
            m = p.matcher(str);
            return m.matches();
        }
    }

    public static String nullToEmpty(String str) {
        return (TextUtils.isEmpty(str) || str.equals("null")) ? "" : str;
    }

    public static boolean isValidPassword(String password) {
        // Any 6 to 16 characters, line breaks excluded.
        Pattern p = Pattern.compile("^.{6,16}$");
        Matcher m = p.matcher(password);
        return m.matches();
    }
}
