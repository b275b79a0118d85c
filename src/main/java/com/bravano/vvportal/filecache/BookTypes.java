/*
 * Maps and tests the integer type, mode and status codes carried by book, series and period goods
 * entities. mapType turns period types 2, 3 and 4 into 6, 7 and 8, which normalizeType folds back
 * to 1, so isBook(mapType(3)) is true. The rest are plain comparisons against fixed codes.
 */
package com.bravano.vvportal.filecache;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookItem2;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.Series;

public final class BookTypes {

    public static int mapType(int periodType) {
        int epubType;
        if (periodType == 3) epubType = 7;
        else if (periodType == 2) epubType = 6;
        else if (periodType == 4) epubType = 8;
        else epubType = -1;
        // Period types other than 2, 3 and 4, including 1, give -1.
        return epubType;
    }

    // true when the first type is 1 and the second one is 2, 3 or 4
    public static boolean hasPaidMode(int type, int mode) {
        return type == 1 && (mode == 2 || mode == 3 || mode == 4);
    }

    public static boolean hasPaidMode(BookItem2 bookItem) {
        boolean paid = false;
        // Only BookItem instances are checked; other BookItem2 objects, and null, give false.
        if (bookItem instanceof BookItem) {
            BookItem temp = (BookItem) bookItem;
            int type = temp.type;
            paid = type == 2 || type == 3 || type == 4;
        }
        return paid;
    }

    public static boolean isFree(PeriodGoods periodGoods) {
        // Null gives false; otherwise status 0, or that exact expiration value, counts as free.
        return periodGoods != null && (periodGoods.status == 0 || periodGoods.expirationTime == 9999999999L);
    }

    public static boolean hasResources(Series s) {
        // s must not be null; a null or empty resource list gives false.
        return s.resourceList != null && !s.resourceList.isEmpty();
    }

    public static int normalizeType(int type) {
        // Other values, including -1 from mapType, pass through unchanged.
        if (type == 6 || type == 7 || type == 8) {
            return 1;
        }
        return type;
    }

    public static boolean isTypeOne(PeriodGoods goods) {
        return goods !=null && goods.status == 1;
    }

    public static boolean isSpecialMode(int type) {
        return type == 13 || type == 7;
    }

    public static boolean isTypeTwo(PeriodGoods goods) {
        return goods != null && goods.status == 2;
    }

    public static boolean isMode11(int type) {
        return type == 11;
    }

    public static boolean isMode14(int type) {
        return type == 14;
    }

    public static boolean isTwoOrThree(int type) {
        return type == 2 || type == 3;
    }

    public static boolean isThree(int type) {
        return type == 3;
    }

    public static boolean isTwoToFour(int type) {
        return type == 2 || type == 3 || type == 4;
    }

    public static boolean isZeroOrOne(int type) {
        return type == 1 || type == 0;
    }

    /** A book type: 1, or one of 6, 7 and 8 that normalizeType folds back to it. */
    public static boolean isBook(int type) {
        return normalizeType(type) == 1;
    }

    /** The series modes 2 to 4 are magazines, the ones hasPaidMode pays for. */
    public static boolean isMagazine(int mode) {
        return isTwoToFour(mode);
    }

    /** Mode 4: a magazine sold by subscription. */
    public static boolean isSubscriptionMode(int mode) {
        return mode == 4;
    }
}
