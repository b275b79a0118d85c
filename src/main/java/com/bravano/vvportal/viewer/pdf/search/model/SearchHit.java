/*
 * Plain serializable holder for one search match: an integer index, a styled text snippet and a
 * list of integer positions, with only getters and setters and no checks.
 */
package com.bravano.vvportal.viewer.pdf.search.model;

import android.text.SpannableStringBuilder;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchHit implements Serializable {

    private int index;

    private SpannableStringBuilder text;

    /**
     * The setter keeps the caller's list itself, and the getter returns that same list.
     */
    private ArrayList<Integer> positions;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setText(SpannableStringBuilder text) {
        this.text = text;
    }

    public void setPositions(ArrayList<Integer> positions) {
        this.positions = positions;
    }

    public SpannableStringBuilder getText() {
        return text;
    }

    public ArrayList<Integer> getPositions() {
        return positions;
    }
}
