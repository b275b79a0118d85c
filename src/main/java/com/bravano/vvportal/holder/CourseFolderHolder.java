/*
 * Renders a folder row in a course menu: the folder name, an indent for its depth, and an icon
 * that reflects whether it is expanded. Indent settings arrive through the constructor and are
 * applied on every bind through CourseMenuUtil.applyIndent, so a recycled row picks up the new
 * item's depth. Taps on the whole row go to the FolderListener with the item last bound. This
 * holder never changes the expanded flag itself; the icon only follows whatever the item holds at
 * bind time.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseMenuItem;

/**
 * 课程目录 列表项view holder，文件夹
 */
public class CourseFolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    // root感应区域
    private View root;
    // 文件夹图标
    private ImageView iconView;
    // 文件夹名字
    private TextView nameView;

    // 当前文件夹数据
    private CourseMenuItem item;

    /**
     * 文件夹点击事件监听器
     */
    public interface FolderListener {
        void onFolderClick(CourseMenuItem item);
    }

    // 文件夹回调监听器
    private FolderListener listener;

    private final boolean expandable;
    // 偏移的基准数值
    private final int baseIndent;
    // 偏移的每级增量
    private final int indentStep;
    // 最大偏移数值
    private final int maxIndent;

    public CourseFolderHolder(View itemView, boolean expandable, FolderListener listener,
                              int baseIndent, int indentStep, int maxIndent) {
        super(itemView);
        this.expandable = expandable;
        this.baseIndent = baseIndent;
        this.indentStep = indentStep;
        this.maxIndent = maxIndent;

        bindViews(itemView);

        setupClick();

        // The listener can be replaced later through setListener; a null listener makes taps do
        // nothing.
        setListener(listener);
    }

    private void bindViews(View itemView) {
        root = itemView;
        nameView = (TextView) itemView.findViewById(R.id.tv_course_menu_folder);
        iconView = (ImageView) itemView.findViewById(R.id.iv_course_menu_folder);
    }

    private void setupClick() {
        root.setOnClickListener(this);
    }

    public void setListener(FolderListener listener) {
        this.listener = listener;
    }

    public void bind(CourseMenuItem menuItem, BookItem book, CourseData course) {
        item = menuItem;

        ViewTextHelper.setTextOrEmpty(nameView, item.name);

        // 动态设置偏移
        CourseMenuUtil.applyIndent(menuItem, baseIndent, indentStep, maxIndent, root);

        // The icon is chosen from menuItem.expanded on each bind: the collapse image when
        // expanded, the expand image otherwise.
        if (menuItem.expanded) {
            iconView.setImageResource(R.mipmap.btn_course_menu_collaps);
        } else {
            iconView.setImageResource(R.mipmap.btn_course_menu_expand);
        }
    }

    @Override
    public void onClick(View v) {
        // The call is forwarded only when the clicked view's id is root_course_menu_folder. Since
        // root is the item view itself, the item layout's root must carry that id.
        switch (v.getId()) {
            case R.id.root_course_menu_folder:
                // 收缩/展开
                if (listener != null) {
                    listener.onFolderClick(item);
                }
                break;
        }
    }
}
