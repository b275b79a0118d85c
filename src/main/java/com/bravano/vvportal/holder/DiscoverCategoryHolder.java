/*
 * Shows a discovery category: its title, an optional count, and a grid of child categories in rows
 * of three, or six on wide screens. bind stores the category id, title and channel, then rebuilds
 * the grid by inflating new row and cell views every time. Taps on the title, the count or any
 * filled cell go to onClick. Unless ClickUtil.isFastClick reports the tap, onClick calls
 * CategoryListener.openCategory with the parent or child id and name.
 */
package com.bravano.vvportal.holder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.device.ScreenUtil;

public class DiscoverCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView titleView;
    private TextView countView;
    private LinearLayout childContainer;
    private final LayoutInflater inflater;
    private final CategoryListener listener;
    private int categoryId;
    private String categoryTitle;
    private Channel channel;

    public DiscoverCategoryHolder(View itemView, final LayoutInflater inflater, CategoryListener listener) {
        super(itemView);
        this.inflater = inflater;
        childContainer = (LinearLayout) itemView.findViewById(R.id.ll_discover_category_child);
        bindViews(itemView);
        countView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        this.listener = listener;
    }

    private void bindViews(View itemView) {
        titleView = (TextView) itemView.findViewById(R.id.tv_discover_category_title);
        countView = (TextView) itemView.findViewById(R.id.tv_discover_category_count);
    }

    public void bind(Category category, Channel channel) {
        this.channel = channel;
        categoryId = category.id;
        categoryTitle = category.name;

        bindTitle(category);
        bindChildren(category);
    }

    private void bindTitle(Category category) {
        ViewTextHelper.setTextOrEmpty(titleView, categoryTitle);

        // A count of zero hides the count view, which also removes it as a tap target.
        if (category.count == 0) {
            countView.setVisibility(View.GONE);
        } else {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.valueOf(category.count));
        }
    }

    private void bindChildren(Category category) {
        int count = category.children.size();
        int splitNum;
        // children per row
        if (ScreenUtil.isWideScreen()) {
            splitNum = 6;
        } else {
            splitNum = 3;
        }
        int rowNum;

        // rowNum is count divided by splitNum, rounded up. For example, 7 children with 3 per row
        // gives 7 / 3 = 2 with remainder 1, so 3 rows and 9 cells.
        if (count % splitNum == 0) {
            rowNum = count / splitNum;
        } else {
            rowNum = count / splitNum + 1;
        }

        // Old rows are removed before the zero check, so a category with no children leaves the
        // container empty instead of showing the previous category's rows.
        childContainer.removeAllViews();
        if (count == 0) return;

        for (int row = 0; row < rowNum; row++) {
            LinearLayout container = (LinearLayout) inflater.inflate(R.layout.layout_view_group_linear_layout, null);
            for (int i = 0; i < splitNum; i++) {
                // inflate item
                int index = row * splitNum + i;
                CategoryChild child = null;
                // Cells past the last child, such as indices 7 and 8 in the 7-child example, are
                // still inflated and added with a null child. This gives a short last row the same
                // cell layout as full rows.
                if (index < count) {
                    child = category.children.get(index);
                }
                View itemView = inflater.inflate(R.layout.item_discover_category_child, null);
                Resources res = VVPApplication.instance.getResources();
                // Each cell gets weight 1 and the fixed height from category_item_height, so the
                // cells of a row share its width.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) res.getDimension(R.dimen.category_item_height), 1);
                container.addView(itemView, params);

                // bind data
                bindChild(itemView, child);
            }
            // add row with params
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            childContainer.addView(container, params);
        }
    }

    private void bindChild(View itemView, CategoryChild child) {
        // Padding cells are left as inflated, with no tags and no click listener, so tapping them
        // does nothing.
        if (child == null) {
            return;
        }

        itemView.setOnClickListener(this);
        // The child id and name are stored as view tags because onClick's default branch reads
        // them back from the tapped view.
        itemView.setTag(R.id.child_category_id, child.id);
        itemView.setTag(R.id.child_category_name, child.name);

        ViewTextHelper.setTextOrEmpty(
                (TextView) itemView.findViewById(R.id.tv_discover_category_child_name), child.name);

        ViewTextHelper.setTextOrEmpty((TextView) itemView.findViewById(R.id.tv_discover_category_child_count),
                String.valueOf(child.count));
    }

    @Override
    public void onClick(View v) {
        if (ClickUtil.isFastClick()) return;
        switch (v.getId()) {
            case R.id.tv_discover_category_count:
                // Tapping the count or the title opens the same parent category, passing 1 or 2
                // respectively as the third argument.
                listener.openCategory(categoryId, "", 1, categoryTitle, channel);
                break;
            case R.id.tv_discover_category_title:
                listener.openCategory(categoryId, "", 2, categoryTitle, channel);
                break;
            default:
                // Every other view wired to this holder is a child cell from bindChild, which set
                // both tags; the id tag is unboxed to int.
                int catId = (int) v.getTag(R.id.child_category_id);
                String catName = (String) v.getTag(R.id.child_category_name);
                listener.openCategory(catId, "", 1, catName, channel);
                break;
        }
    }
}
