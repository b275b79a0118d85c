/*
 * Builds a three-lesson course whose menu puts lessons 1 and 2 under one folded section, attaches
 * MultimediaPlaylistFragment to a Robolectric activity, and checks the rows it lists and the
 * selected flags it sets. The fragment is committed with commitNow and the main looper is idled
 * before any assertion, so the list is read only after pending main-thread work has run. Expanding
 * the section only shows up after updateData is called again.
 */
package com.bravano.vvportal.viewer.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.course.model.CourseMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MultimediaPlaylistFragmentTest {

    /**
     * Makes lesson number no of course 8, using no for its first and fourth arguments and in its
     * title and file name; every other field is the same for all lessons.
     */
    private static CourseItem lesson(int no) {
        return new CourseItem(no, 8, 1, no, "Lesson " + no, "l" + no + ".mp4", "", 0, 60000, 0L, 100, 3, 0, 0, 0, 0);
    }

    @Test
    public void playlistFoldsSectionsAndMovesTheHighlight() {
        // A section (node 1) holding lessons 1 and 2, then lesson 3 on its own.
        CourseMenuItem section = new CourseMenuItem(8, 0, 1, "Part one", 1, 0, 2, 0, 0);
        ArrayList<CourseMenuItem> menus = new ArrayList<>(Arrays.asList(section,
                new CourseMenuItem(8, 1, 2, "Lesson 1", 2, 1, 1, 1, 1),
                new CourseMenuItem(8, 1, 3, "Lesson 2", 2, 2, 1, 2, 2),
                new CourseMenuItem(8, 0, 4, "Lesson 3", 1, 3, 1, 3, 3)));
        CourseData course = new CourseData(8, 4, "Course", "Author", "", "", 0L, 3, 3, 0L,
                new ArrayList<>(Arrays.asList(lesson(1), lesson(2), lesson(3))), menus, 1);

        BookItem book = new BookItem();
        book.id = 8;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultimediaPlaylistFragment list = MultimediaPlaylistFragment.newInstance(course, book, 3, false);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // The folded section hides its lessons.
        assertEquals(2, list.getLessons().size());
        // The flag is changed on the same CourseMenuItem object the course holds, and updateData
        // makes the fragment rebuild from it: folded, the rows are the section and lesson 3 (2);
        // expanded, lessons 1 and 2 are added (4).
        section.expanded = true;
        list.updateData(null, course);
        assertEquals(4, list.getLessons().size());

        // Highlighting lesson 2 and then lesson 1 checks that moving the highlight also clears the
        // old lesson: afterwards items[0] (lesson 1) has selected 1 and items[1] (lesson 2) has 0.
        list.highlightLesson(2);
        list.highlightLesson(1);
        assertEquals(1, course.items.get(0).selected);
        assertEquals(0, course.items.get(1).selected);
    }
}
