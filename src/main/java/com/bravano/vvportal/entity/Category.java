/*
 * Forms a two-level category tree together with CategoryChild; children starts as an empty list,
 * so a category with no sub-categories can be iterated without a null check.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A store category with its sub-categories.
 */
public class Category implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String imageName;
    /** Number of items in the category. */
    public int count;
    public ArrayList<CategoryChild> children = new ArrayList<>();
}
