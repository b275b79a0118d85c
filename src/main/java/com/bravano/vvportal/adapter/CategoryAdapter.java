/*
 * Shows the children of one Category as rows, each inflated from item_category_child and bound by
 * a CategoryHolder that reports picks to the shared listener. The adapter keeps only a reference
 * to the category, so its children list is read live on every count and bind.
 */
package com.bravano.vvportal.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.recycler.holder.CategoryHolder;

/**
 * The horizontal strip of a category's children.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

    private final LayoutInflater inflater;
    private final Category category;
    private final CategoryHolder.CategorySelectListener listener;

    public CategoryAdapter(BaseActivity2 activity, Category category, CategoryHolder.CategorySelectListener listener) {
        this.inflater = LayoutInflater.from(activity);
        this.category = category;
        this.listener = listener;
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        // A null category gives no rows, so onBindViewHolder is never reached with a null
        // category.
        return category == null ? 0 : category.children.size();
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryHolder(inflater.inflate(R.layout.item_category_child, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        holder.bind(category.children.get(position));
    }
}
