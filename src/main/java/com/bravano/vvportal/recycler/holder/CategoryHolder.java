/*
 * Binds a subcategory's name and selected flag to a strip cell. A tap is reported with the cell's
 * adapter position and whether the child is a real subcategory.
 */
package com.bravano.vvportal.recycler.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.CategoryChild;

/**
 * One entry of the subcategory strip; the selected one is highlighted.
 */
public class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /** position 0 is the whole category; sub is true for a real subcategory. */
    public interface CategorySelectListener {
        void onCategoryClick(int position, boolean sub, CategoryChild child);
    }

    private final TextView nameText;
    private final CategorySelectListener listener;
    private CategoryChild child;

    public CategoryHolder(View itemView, CategorySelectListener listener) {
        super(itemView);
        this.listener = listener;
        nameText = (TextView) itemView.findViewById(R.id.tv_category_child_name);
        itemView.setOnClickListener(this);
    }

    public void bind(CategoryChild child) {
        this.child = child;
        nameText.setText(child.name);
        // The selected state drives the highlighted look, so every bind must set it, including to
        // false for a recycled cell.
        itemView.setSelected(child.selected);
    }

    @Override
    public void onClick(View v) {
        // A child with id -1 is reported with sub false. Nothing is reported before the first
        // bind.
        if (child != null && listener != null) listener.onCategoryClick(getAdapterPosition(), child.id != -1, child);
    }
}
