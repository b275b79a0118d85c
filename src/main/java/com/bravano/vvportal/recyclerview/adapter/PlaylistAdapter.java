/*
 * Builds the visible rows of a course playlist from its menu, leaving out rows under folded
 * sections, and binds them to folder or lesson holders. Folder taps come back through
 * onFolderClick, which toggles the section and rebuilds the rows. Lesson taps go straight to the
 * LessonListener given to each lesson holder. The shared state is items, which buildRows rebuilds
 * from course, plus the selected flag on the course's lessons, which highlightItem sets.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.holder.CourseFolderHolder;
import com.bravano.vvportal.holder.CourseLessonHolder;
import com.bravano.vvportal.listener.LessonListener;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.course.model.CourseMenuItem;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The lesson list of a course: the rows of its menu (section headers, type 2, that fold and
 * unfold, and lessons with their download state), or one row a lesson when the course has no menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CourseFolderHolder.FolderListener {

    /** Told when a section has been unfolded, so the list can bring its lessons into view. */
    public interface Callback {
        void scrollToNextLesson();
    }

    /**
     * The folder value matches the menu rows' own type field, so it also serves as the view type.
     */
    private static final int TYPE_FOLDER = 2;
    private static final int TYPE_LESSON = 1;

    /** The rows shown: the menu without the rows inside folded sections. */
    public ArrayList<CourseMenuItem> items = new ArrayList<>();

    private final LayoutInflater inflater;
    private final boolean isDetailPage;
    private final LessonListener lessonListener;
    private final Callback callback;
    private final int baseIndent, indentStep, maxIndent;
    private BookItem book;
    private CourseData course;

    public PlaylistAdapter(Context context, BookItem book, CourseData course, boolean isDetailPage,
                           LessonListener lessonListener, Callback callback) {
        this.inflater = LayoutInflater.from(context);
        this.book = book;
        this.course = course;
        this.isDetailPage = isDetailPage;
        this.lessonListener = lessonListener;
        this.callback = callback;
        float density = context.getResources().getDisplayMetrics().density;
        // Converted from dp once. At density 2.0 the base indent and the step are 32 px and the
        // cap is 128 px; the cast drops any fraction.
        baseIndent = (int) (16 * density);
        indentStep = (int) (16 * density);
        maxIndent = (int) (64 * density);
        // The rows must exist before the first getItemCount call.
        buildRows();
    }

    private void buildRows() {
        // Cleared first, so a null course leaves an empty list.
        items.clear();
        if (course == null) return;
        if (course.menus == null || course.menus.isEmpty()) {
            // Without a menu, every lesson becomes one lesson-type row, in course order.
            for (CourseItem lesson : course.items) {
                items.add(new CourseMenuItem(course.courseId, 0, lesson.lessonId, lesson.name, 1, lesson.lessonNo,
                        TYPE_LESSON, lesson.lessonId, lesson.lessonNo));
            }
            return;
        }
        // Rows under a folded section (or under a hidden row) are left out.
        HashSet<Integer> hiddenParents = new HashSet<>();
        for (CourseMenuItem row : course.menus) {
            // The menu must list a parent before its children. A row whose parent is hidden is
            // skipped and its own id joins the set, so whole subtrees disappear. A row that names
            // itself as its parent is not hidden this way.
            if (hiddenParents.contains(row.parentNodeId) && row.parentNodeId != row.nodeId) {
                hiddenParents.add(row.nodeId);
                continue;
            }
            items.add(row);
            // A folded section stays visible itself; only the rows below it are hidden.
            if (row.type == TYPE_FOLDER && !row.expanded) hiddenParents.add(row.nodeId);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than 2 is drawn as a lesson.
        return items.get(position).type == TYPE_FOLDER ? TYPE_FOLDER : TYPE_LESSON;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOLDER) {
            View view = inflater.inflate(R.layout.holder_course_menu_folder, parent, false);
            return new CourseFolderHolder(view, isDetailPage, this, baseIndent, indentStep, maxIndent);
        }
        View view = inflater.inflate(R.layout.holder_course_menu_lesson, parent, false);
        return new CourseLessonHolder(view, isDetailPage, lessonListener, baseIndent, indentStep, maxIndent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Lesson rows are also told whether they are the last row.
        CourseMenuItem row = items.get(position);
        if (holder instanceof CourseFolderHolder) {
            ((CourseFolderHolder) holder).bind(row, book, course);
        } else {
            ((CourseLessonHolder) holder).bind(row, book, course, position == items.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Marks the lesson of row newPos as the one playing and clears row oldPos; -1 is no row. */
    public void highlightItem(int oldPos, int newPos) {
        // Clearing runs before setting, so when oldPos equals newPos the row ends up selected.
        CourseItem old = lessonAt(oldPos);
        if (old != null) {
            old.selected = 0;
            notifyItemChanged(oldPos);
        }
        CourseItem current = lessonAt(newPos);
        if (current != null) {
            current.selected = 1;
            notifyItemChanged(newPos);
        }
    }

    public void refreshItem(int position) {
        // Positions out of range are ignored.
        if (position >= 0 && position < items.size()) notifyItemChanged(position);
    }

    /** Takes the new book and course data; a null argument keeps the current one. */
    public void updateData(BookItem book, CourseData course) {
        if (book != null) this.book = book;
        if (course != null) this.course = course;
        // The rows are rebuilt even when both arguments are null, so this also refreshes the fold
        // state.
        buildRows();
        notifyDataSetChanged();
    }

    @Override
    public void onFolderClick(CourseMenuItem item) {
        // The fold state lives on the menu row object itself, so it lasts through rebuilds as long
        // as the course keeps the same menu objects.
        item.expanded = !item.expanded;
        buildRows();
        notifyDataSetChanged();
        // Scrolling is requested only on unfolding, after the new rows are in the adapter.
        if (item.expanded && callback != null) callback.scrollToNextLesson();
    }

    private CourseItem lessonAt(int position) {
        if (course == null || position < 0 || position >= items.size()) return null;
        CourseMenuItem row = items.get(position);
        // lessonNo is 1-based: a row with lessonNo 3 maps to course.items index 2.
        int index = row.lessonNo - 1;
        // Folder rows and numbers outside the lesson list give null, so highlightItem skips them.
        if (row.type == TYPE_FOLDER || index < 0 || index >= course.items.size()) return null;
        return course.items.get(index);
    }
}
