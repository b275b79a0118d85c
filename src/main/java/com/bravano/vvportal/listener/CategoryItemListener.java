/*
 * One callback that passes both the row's channel and the tapped category.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;

/**
 * A category cell of a store row was tapped.
 */
public interface CategoryItemListener {

    void onCategoryClick(Channel channel, Category category);
}
