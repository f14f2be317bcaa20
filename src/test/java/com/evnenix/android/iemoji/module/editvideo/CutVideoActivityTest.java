/*
 * Exercises the video cut screen under Robolectric. Each test builds a patterned clip, installs it
 * as a content URI and opens CutVideoActivity, then waits until the duration label is filled. The
 * tests then drag or fling the start and end rulers and read the label and the centre indicator.
 * Ruler scrolls only move when the main looper is advanced and the screen is drawn, so settling
 * checks call frames() first. One test checks GIF conversion and the cut file through ffprobe.
 */
package com.evnenix.android.iemoji.module.editvideo;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evnenix.android.iemoji.Host;
import com.evnenix.android.iemoji.Media;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.standin.MediaStoreProvider;
import com.evnenix.android.iemoji.util.PathUtil;
import com.evnenix.android.iemoji.widget.timeChoose.CenterIndicatorView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CutVideoActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The tests share this one way in: the file becomes a "video_uri" extra, and the wait up to 20
     * s for a duration shows the video has loaded.
     */
    private CutVideoActivity open(File source) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutVideoActivity.class)
                .putExtra("video_uri", MediaStoreProvider.install(source).toString());
        CutVideoActivity cut = Robolectric.buildActivity(CutVideoActivity.class, intent).setup().get();
        Media.until(() -> !duration(cut).isEmpty(), 20000);
        return cut;
    }

    private static String duration(CutVideoActivity cut) {
        return cut.<TextView>findViewById(R.id.timeDuration).getText().toString();
    }

    /** A picked GIF is converted to an mp4 first; that mp4 is what is shown and cut. */
    @Test
    public void gifSourceIsConvertedToMp4First() throws Exception {
        File gif = Media.pattern(tmp.newFile("moving.gif"), "160x120", 3);
        Media.waitForEditor();
        CutVideoActivity cut = open(gif);

        // A GIF named moving.gif is converted to moving_tmp.mp4 under the template path, and that
        // mp4 is then loaded.
        File converted = new File(PathUtil.INSTANCE.getTemplatePath("moving_tmp.mp4"));
        assertTrue(Media.probe(converted, "format=format_name").contains("mp4"));
        // For the 3 s clip, the whole clip is selected.
        assertEquals("00:03:00", duration(cut));
        cut.findViewById(R.id.next).performClick();
        // Waiting for the dialog that has a "no" button is how the test knows the cut has finished
        // writing. The test does not click it.
        Media.dialogWith(R.id.no, 30000);
        // The cut output adds "_cut" to the converted file's name. It keeps the source's 160x120
        // size and is encoded as h264.
        File cutFile = new File(PathUtil.INSTANCE.getTemplatePath("moving_tmp_cut.mp4"));
        assertEquals("h264,160,120", Media.probe(cutFile, "stream=codec_name,width,height"));
    }

    /**
     * The rulers keep the cut between 1 and 15 s: past 15 s the other ruler follows, under 1 s it is
     * pushed back (20 px of finger = one 20 ms tick); the unit switch cycles ms → s → ms; Back
     * asks before leaving.
     */
    @Test
    public void rulersKeepTheCutBetweenOneAndFifteenSeconds() throws Exception {
        // A 20 s clip is longer than the 15 s limit, so the selection opens at 15 s.
        File source = Media.pattern(tmp.newFile("long.mp4"), "32x24", 20);
        Media.waitForEditor();
        CutVideoActivity cut = open(source);
        View start = cut.findViewById(R.id.startChoose);
        View end = cut.findViewById(R.id.endChoose);
        assertEquals("00:15:00", duration(cut));

        // The arguments are from-x, from-y, to-x and to-y. At 20 px per 20 ms tick, one pixel is 1
        // ms, so a 5000 px move to the left puts the end 5 s later.
        Media.drag(end, 5000, 10, 0, 10);      // end 15 s → 20 s: start follows to 5 s
        assertEquals("00:15:00", duration(cut));
        // A 14500 px move to the right takes 14.5 s off the end: 20 − 14.5 = 5.5 s. With the start
        // at 5 s that would leave 0.5 s, so the start is pushed to 4.5 s to keep the cut at 1 s.
        Media.drag(end, 0, 10, 14500, 10);     // end 20 s → 5.5 s: start pushed back to 4.5 s
        assertEquals("00:01:00", duration(cut));
        Media.drag(start, 0, 10, 2000, 10);    // start 4.5 s → 2.5 s: 3 s, within the limits
        assertEquals("00:03:00", duration(cut));

        TextView unit = cut.findViewById(R.id.timeUnitText);
        // The label text is kept as it is so the second click can be compared with it without
        // knowing the resource.
        String millis = unit.getText().toString();
        cut.findViewById(R.id.changeTimeUnit).performClick();
        assertEquals(cut.getString(R.string.second_time_unit), unit.getText().toString());
        cut.findViewById(R.id.changeTimeUnit).performClick();
        assertEquals(millis, unit.getText().toString());
        // Switching units changes only the display. The selected span stays at 3 s.
        assertEquals("00:03:00", duration(cut));

        cut.onBackPressed(); // asks before leaving
        assertTrue(!cut.isFinishing());
        Media.dialogWith(R.id.yes, 2000).findViewById(R.id.yes).performClick();
        assertTrue(cut.isFinishing());
    }

    /** A picked entry whose file is gone gives no row: the screen shows the error toast and closes. */
    @Test
    public void aPickedFileThatIsGoneShowsTheErrorAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutVideoActivity.class)
                .putExtra("video_uri", MediaStoreProvider.install(new File(tmp.getRoot(), "gone.mp4")).toString());
        // The file in the temporary folder was never created, so the provider has no row for it.
        // Only create() runs because the screen finishes inside it.
        CutVideoActivity cut = Robolectric.buildActivity(CutVideoActivity.class, intent).create().get();
        assertTrue(cut.isFinishing());
        assertEquals(cut.getString(R.string.choose_video_error), ShadowToast.getTextOfLatestToast());
    }

    /** Draws the screen a frame every 20 ms for half a second, running the rulers' scrolls. */
    private static void frames(CutVideoActivity cut) {
        // 25 frames of 20 ms each cover 500 ms. Each step advances the main looper, which runs the
        // scroller, and then draws, so the rulers move.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Host.draw(cut);
        }
    }

    /**
     * A ruler comes to rest inside its range: the start lifted slowly on a tick before 0 goes back
     * to 0; the end flung past 20 s, with the next frame only after the fling's time, goes back to
     * 20 s (and the start follows to 5 s).
     */
    @Test
    public void rulersComeToRestInsideTheirRange() throws Exception {
        File source = Media.pattern(tmp.newFile("long.mp4"), "32x24", 20);
        Media.waitForEditor();
        CutVideoActivity cut = open(source);
        View start = cut.findViewById(R.id.startChoose);
        View end = cut.findViewById(R.id.endChoose);
        CenterIndicatorView indicator = cut.findViewById(R.id.centerIndicator);

        // Dragging 200 px to the right moves the start 0.2 s before the beginning of the clip.
        Media.drag(start, 0, 10, 200, 10);     // start 0 → -0.2 s
        frames(cut);
        // After the frames the start has settled back at 0, so the 15 s selection is unchanged.
        assertEquals("00:15:00", duration(cut));
        assertEquals("00:15:00", indicator.getEndText());

        Media.drag(end, 4000, 10, 0, 10);      // end 15 s → 19 s: start follows to 4 s
        // A fling made by hand: four events 10 ms apart, each moving 100 px to the left, which
        // gives a speed of 10 px per ms and throws the end past 20 s.
        Media.touch(end, MotionEvent.ACTION_DOWN, 0, 400, 10);
        Media.touch(end, MotionEvent.ACTION_MOVE, 10, 300, 10);
        Media.touch(end, MotionEvent.ACTION_MOVE, 20, 200, 10);
        Media.touch(end, MotionEvent.ACTION_UP, 30, 100, 10);
        // The looper is idled for 10 s before any frame is drawn, so the first draw falls after
        // the fling's time has run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        frames(cut);
        // The end has to come back to 20 s. Since the cut is capped at 15 s, the start follows to
        // 5 s.
        assertEquals("00:05:00", indicator.getStartText());
        assertEquals("00:15:00", duration(cut));
    }
}
