/*
 * Three callbacks, one for each profile picker, each passing the picked value as a string.
 */
package com.bravano.vvportal.listener;

/**
 * The values picked in the profile pickers.
 */
public interface DateSelectListener {

    /** A birthday, as year, month and day. */
    void onDateSelected(String date);

    void onGenderSelected(String gender);

    void onProvinceSelected(String name);
}
