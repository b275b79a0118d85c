/*
 * Describes one sub-category entry as shown in a category list, with its position (level, order)
 * and whether it is the selected one.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A sub-category of a {@link Category}; id -1 stands for "the whole category".
 */
public class CategoryChild implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int parentId;
    public String name;
    /** Number of items in the sub-category. */
    public int count;
    public int level;
    public int order;
    public int channelType;
    /** Whether the sub-category is the one shown. */
    public boolean selected;

    /**
     * Sets every field except selected, which starts false.
     */
    public CategoryChild(int id, int parentId, String name, int count, int level, int order, int channelType) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.count = count;
        this.level = level;
        this.order = order;
        this.channelType = channelType;
    }
}
