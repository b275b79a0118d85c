/*
 * Renders one lesson row of a course menu and turns its state into an action icon, action text,
 * name color and type icon. bind looks up the lesson from the course by the menu item's lesson
 * number and applies the indent. bindStatus then picks one show method from the purchase state and
 * the lesson's state. Each show method records an actionState code that onClick later reads to
 * choose which LessonListener call to make, so the codes set here and the cases checked there must
 * stay in step. Every show method ends in updateTitle, which colors the name and sets the type
 * icon.
 */
package com.bravano.vvportal.holder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.listener.LessonListener;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.course.model.CourseMenuItem;
import com.bravano.vvportal.worker.PlaybackUtils;

/**
 * 课程目录 课列 列表项view holder
 */
public class CourseLessonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Taken from the constructor's expandable flag. When true, row and icon taps on an unlocked
     * row go to onPreviewLessonClick instead of the switch or download handling.
     */
    private final boolean isSimpleMode;
    // 偏移的基准数值
    private final int baseIndent;
    // 偏移的每级增量
    private final int indentStep;
    // 最大偏移数值
    private final int maxIndent;

    // root感应区域
    private View root;
    // 左侧类型图标
    private ImageView typeIcon;
    // 右侧状态图标
    private ImageView actionIcon;
    // 右侧状态文字
    private TextView actionText;
    // 课列名字
    private TextView nameView;
    // 时长
    private TextView durationView;
    // 底部线条
    private View divider;

    // 当前课列数据
    private CourseItem lesson;

    // 状态标识，结合 actionIcon 、actionText进行界面控制
    private int actionState;
    // 当前课程状态
    private int lessonStatus;
    // 当前课列所属课程
    private BookItem course;

    // 课列点击事件监听器
    private final LessonListener listener;

    /**
     * These hold color resource ids, not color values; applyTextColor resolves them on each call.
     */
    private final int titleColor = R.color.text_news_title;
    private final int priceColor = R.color.text_ori_price;

    public CourseLessonHolder(View itemView, boolean expandable, LessonListener listener,
                              int baseIndent, int indentStep, int maxIndent) {
        super(itemView);
        isSimpleMode = expandable;
        this.baseIndent = baseIndent;
        this.indentStep = indentStep;
        this.maxIndent = maxIndent;
        this.listener = listener;

        bindViews(itemView);

        setupClick();
    }

    private void bindViews(View itemView) {
        root = itemView.findViewById(R.id.root_course_menu_lesson);
        typeIcon = (ImageView) itemView.findViewById(R.id.ic_course_menu_lesson_type);
        actionIcon = (ImageView) itemView.findViewById(R.id.ic_course_menu_lesson_action);
        actionText = (TextView) itemView.findViewById(R.id.tv_course_menu_lesson_action);
        nameView = (TextView) itemView.findViewById(R.id.tv_course_menu_lesson_name);
        durationView = (TextView) itemView.findViewById(R.id.tv_course_menu_lesson_duration);
        divider = itemView.findViewById(R.id.bl_course_menu_lesson);
    }

    private void setupClick() {
        root.setOnClickListener(this);
        actionIcon.setOnClickListener(this);
    }

    /**
     * 绑定页面内容数据
     *
     * @param menuItem 课列数据
     * @param book 课列所属课程数据
     * @param course 课列所属课程数据
     * @param isLast 是否是最后一个课列
     */
    public void bind(CourseMenuItem menuItem, BookItem book, CourseData course, boolean isLast) {
        this.course = book;
        // 最后一列的底部线条不显示，其余list，线条显示
        if (isLast) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        // menu配置id -1后等于课列数据在数组中的下标
        int lessonIndex = menuItem.lessonNo - 1;
        // 容错处理
        if (lessonIndex < 0 || lessonIndex > course.items.size() - 1) return;
        // An out-of-range lesson number returns before this point. For example, lessonNo 6 with
        // five items gives index 5, which fails the upper bound of 4. In that case the divider is
        // already set, but the name, duration, indent and status still show what the row held
        // before.
        lesson = course.items.get(lessonIndex);

        // 动态设置偏移
        CourseMenuUtil.applyIndent(menuItem, baseIndent, indentStep, maxIndent, root);
        ViewTextHelper.setTextOrEmpty(nameView, lesson.name);
        PlaybackUtils.showTimeText(durationView, lesson.duration);
        // Status is bound last because it reads the lesson field set just above.
        bindStatus(book, course);
    }

    /**
     * 设置状态数据
     *
     * @param book 课列所属课程数据
     * @param course 课列所属课程数据
     */
    private void bindStatus(BookItem book, CourseData course) {
        // The lock test compares the lesson's own lessonNo with the book's trial count. With
        // trialCount 3 and purchase state 1 or 2, lessons 1 to 3 go on to the state checks and
        // lesson 4 is shown locked. Any other purchase state never locks.
        lessonStatus = CourseMenuUtil.getPurchaseState(book.chargeType, book.payStatus);
        if ((lessonStatus == 2 || lessonStatus == 1) && lesson.lessonNo > book.trialCount) {
            // 锁定
            showLocked();
        } else {
            Resources res = VVPApplication.instance.getResources();
            // lesson.state values 1, 4, 2, 3 and 5 each map to one show method; any other value
            // uses showDownloadOrDefault.
            if (lesson.state == 1) {
                showPlaying(res);
            } else if (lesson.state == 4) {
                showDownloadable(res);
            } else if (lesson.state == 2) {
                showPendingDownload(res);
            } else if (lesson.state == 3) {
                showDownloadState();
            } else if (lesson.state == 5) {
                showFreeDownload(res);
            } else {
                // 默认显示
                showDownloadOrDefault();
            }
        }
    }

    /**
     * 课列状态为1时的样式
     *
     * @param res 用来取出文字资源
     */
    private void showPlaying(Resources res) {
        // Both branches show the same icon and text and differ only in actionState. For mediaType
        // 2 an icon tap triggers no download call, while other media types route it to
        // onDownloadPauseClick.
        if (lesson.mediaType == 2) {
            actionState = 1;
            actionIcon.setImageResource(R.mipmap.btn_multimedia_list_pause);
            actionIcon.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
        } else {
            actionState = 2;
            actionIcon.setImageResource(R.mipmap.btn_multimedia_list_pause);
            actionIcon.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
        }
        // The progress value is formatted into the sts_19034 string, so that resource must hold a
        // format specifier matching the type of progress.
        ViewTextHelper.setTextOrEmpty(actionText, String.format(res.getString(R.string.sts_19034), lesson.progress));
        updateTitle(titleColor);
    }

    /**
     * 课列状态为4时的样式
     *
     * @param res 用来取出文字资源
     */
    private void showDownloadable(Resources res) {
        // For mediaType 2 the icon and text are made INVISIBLE rather than GONE, so the row keeps
        // their space, and actionState 1 leaves an icon tap without a download call.
        if (lesson.mediaType == 2) {
            actionState = 1;
            actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            actionIcon.setVisibility(View.INVISIBLE);
            actionText.setVisibility(View.INVISIBLE);
        } else {
            // actionState 2 routes an icon tap to onDownloadPauseClick.
            actionState = 2;
            actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            actionIcon.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
            ViewTextHelper.setTextOrEmpty(actionText, res.getString(R.string.sts_18001));
        }
        updateTitle(titleColor);
    }

    /**
     * 课列状态为2时的样式
     *
     * @param res 用来取出文字资源
     */
    private void showPendingDownload(Resources res) {
        if (lesson.mediaType == 2) {
            actionState = 1;
            actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            actionIcon.setVisibility(View.INVISIBLE);
            actionText.setVisibility(View.INVISIBLE);
        } else {
            // actionState 3 routes an icon tap to onDownloadStartClick.
            actionState = 3;
            actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            actionIcon.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
            ViewTextHelper.setTextOrEmpty(actionText, res.getString(R.string.sts_14010));
        }
        updateTitle(titleColor);
    }

    /**
     * 课列状态为3时的样式
     */
    private void showDownloadState() {
        // State 3 sets actionState 1 and hides both action views, whatever the mediaType.
        actionState = 1;

        actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
        actionIcon.setVisibility(View.INVISIBLE);
        actionText.setVisibility(View.INVISIBLE);
        updateTitle(titleColor);
    }

    /**
     * 课列状态为5时的样式
     *
     * @param res 用来取出文字资源
     */
    private void showFreeDownload(Resources res) {
        if (lesson.mediaType == 2) {
            actionState = 1;
            actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            actionIcon.setVisibility(View.INVISIBLE);
            actionText.setVisibility(View.INVISIBLE);
        } else {
            actionState = 3;
            actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            actionIcon.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
            // This follows the same pattern as showPendingDownload and differs only in the
            // sts_18007 label.
            ViewTextHelper.setTextOrEmpty(actionText, res.getString(R.string.sts_18007));
        }
        updateTitle(titleColor);
    }

    /**
     * 课列状态为其他值时的默认样式
     */
    private void showDownloadOrDefault() {
        if (lesson.mediaType == 2) {
            actionState = 1;
            actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            actionIcon.setVisibility(View.INVISIBLE);
            actionText.setVisibility(View.INVISIBLE);
        } else {
            actionState = 3;
            actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            actionIcon.setVisibility(View.VISIBLE);
            // Here the icon stays visible with actionState 3, but no label is shown.
            actionText.setVisibility(View.INVISIBLE);
        }
        updateTitle(titleColor);
    }

    /**
     * 显示课程为锁定样式
     */
    private void showLocked() {
        // Only purchase states 1 and 2 reach here. State 1 becomes actionState 6, which onClick
        // sends to onRestrictedClick; state 2 becomes 5, sent to onLockedClick.
        if (lessonStatus == 1) {
            actionState = 6;
        } else {
            actionState = 5;
        }

        actionIcon.setImageResource(R.mipmap.btn_multimedia_list_lock);
        actionIcon.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.INVISIBLE);
        // 课列名刷新样式
        updateTitle(priceColor);
    }

    /**
     * text高亮
     */
    private void updateTitle(int colorId) {
        // 判断当前课列是否为选中课列
        if (lesson.selected == 1) {
            // A selected lesson is shown in blue with the selected type icon, overriding colorId,
            // so a selected locked lesson does not show the price color.
            applyTextColor(nameView, R.color.blue);
            showSelectedIcon();
        } else {
            // 课列名刷新样式
            applyTextColor(nameView, colorId);
            showAudioIcon();
        }
    }

    /**
     * 显示类型图标
     */
    private void showAudioIcon() {
        // 判断当前课列是否为视频还是音频
        if (lesson.mediaType == 2) {
            // 音频
            typeIcon.setImageResource(R.mipmap.ic_course_menu_audio);
        } else {
            // 视频
            typeIcon.setImageResource(R.mipmap.ic_course_menu_video);
        }
    }

    /**
     * 显示选中类型图标
     */
    private void showSelectedIcon() {
        // 判断当前课列是否为视频还是音频
        if (lesson.mediaType == 2) {
            // 音频
            typeIcon.setImageResource(R.mipmap.ic_course_menu_audio_selected);
        } else {
            // 视频
            typeIcon.setImageResource(R.mipmap.ic_course_menu_video_selected);
        }
    }

    /**
     * 修改课列名颜色
     */
    private void applyTextColor(TextView textView, int colorId) {
        // Colors are resolved through the application instance's resources, not the item view's
        // context.
        textView.setTextColor(VVPApplication.instance.getResources().getColor(colorId));
    }

    @Override
    public void onClick(View v) {
        // Without a listener, all taps are ignored.
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.root_course_menu_lesson:
                // 锁定状态
                if (actionState == 5) {
                    listener.onLockedClick();
                    break;
                } else if (actionState == 6) {
                    listener.onRestrictedClick();
                    break;
                }

                if (isSimpleMode) {
                    listener.onPreviewLessonClick(course, lesson);
                    break;
                }

                // 点击的不是选中课列时切换
                if (lesson.selected != 1) {
                    listener.onLessonSwitch(lesson);
                }
                listener.onLessonClick();
                break;
            case R.id.ic_course_menu_lesson_action:
                // 锁定状态
                if (actionState == 5) {
                    listener.onLockedClick();
                    break;
                } else if (actionState == 6) {
                    listener.onRestrictedClick();
                    break;
                }

                if (isSimpleMode) {
                    listener.onPreviewLessonClick(course, lesson);
                    break;
                }

                // Only actionState 2 and 3 lead to download calls; actionState 1 ends the tap
                // here.
                if (actionState == 2) {
                    listener.onDownloadPauseClick(lesson);
                    break;
                } else if (actionState == 3) {
                    listener.onDownloadStartClick(lesson);
                }
                break;
        }
    }
}
