/*
 * Drives a LessonAudioPlayService created through Robolectric over a two-lesson audio course and
 * records in events the listener callbacks that report moving between lessons. The course and a
 * LessonPlan(1, 2) are set before the listener. The test relies on the CourseData object being
 * shared: seeking and lesson selection are checked by reading fields of that same object back.
 */
package com.bravano.vvportal.viewer.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.course.plan.LessonPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LessonAudioPlayServiceTest {

    /**
     * Collects callback names in call order, so one string comparison checks both which callbacks
     * fired and their sequence.
     */
    private final StringBuilder events = new StringBuilder();

    private static CourseItem lesson(int no) {
        return new CourseItem(no, 8, 2, no, "Lesson " + no, "l" + no + ".mp3", "", 0, 60000, 0L, 100, 3, 0, 0, 0, 0);
    }

    @Test
    public void lessonsStepWithinThePlanAndSeekWaitsForPlayback() {
        CourseData course = new CourseData(8, 2, "Course", "Author", "", "", 0L, 2, 2, 0L,
                new ArrayList<>(Arrays.asList(lesson(1), lesson(2))), null, 1);
        LessonAudioPlayService service = Robolectric.buildService(LessonAudioPlayService.class).create().get();
        service.setCourseData(course, new LessonPlan(1, 2));
        service.setPlaybackListener(new LessonAudioPlayService.PlaybackListener() {
            public void onPlayingChanged(boolean isPause) { }
            public void onProgressUpdate(int lessonIndex, float percent) { }
            public void onPlaybackCompleted() { events.append("completed;"); }
            public void onLessonChanged(int lessonNo, int pos) { }
            public void onDownloadFinished() { }
            public void onLessonSelected(int lessonNo) { events.append("lesson ").append(lessonNo).append(';'); }
            public void onFirstLesson() { events.append("first;"); }
        });

        // Not playing: the place is kept on the current lesson for its next start.
        service.seekTo(1500);
        assertEquals(1500, course.items.get(0).position);

        // Lesson 1 is the first in the plan, so going back only reports onFirstLesson ("first;")
        // and selects nothing.
        service.playPrevious();
        // The file of lesson 2 is missing, so it is selected but not played.
        service.playNext();
        // Lesson 2 is the last of the 1 to 2 plan, so a further playNext reports
        // onPlaybackCompleted instead of moving past it; currentLessonNo stays 2 and nothing
        // plays.
        service.playNext();
        assertEquals("first;lesson 2;completed;", events.toString());
        assertEquals(2, course.currentLessonNo);
        assertFalse(service.isPlaying());
    }
}
