/*
 * Drives the whole own-video path under Robolectric on a 360x640 dp xhdpi screen. A generated clip
 * is picked in the library, trimmed in the cut screen, captioned on the circular timeline and
 * exported, and each screen is built from the Intent the previous one started. Loading, cutting
 * and exporting finish later than the clicks that start them, so each step is awaited by polling
 * with Media.until. The presenter is read by reflection so that its timeline pairs can be compared
 * with the subtitle events of the exported Template, with cs rendering milliseconds in the events'
 * time format.
 */
package com.evnenix.android.iemoji.module.newtemplate;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnenix.android.iemoji.Host;
import com.evnenix.android.iemoji.Media;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.data.Template;
import com.evnenix.android.iemoji.data.editor.DurationPair;
import com.evnenix.android.iemoji.data.subtitle.SubtitleEvents;
import com.evnenix.android.iemoji.data.subtitle.SubtitlesContent;
import com.evnenix.android.iemoji.module.editvideo.CutVideoActivity;
import com.evnenix.android.iemoji.module.library.LibraryActivity;
import com.evnenix.android.iemoji.module.preview.EditSuccessActivity;
import com.evnenix.android.iemoji.standin.MediaStoreProvider;
import com.evnenix.android.iemoji.widget.loading.RectLoadingDialog;
import com.evnenix.android.iemoji.widget.video.TextureVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewTemplateFlowTest {

    /**
     * Holds the generated source clip, and JUnit deletes the folder after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Picked in the library → cut to 1–3 s → no crop → two captions → exported as a new template. */
    @Test
    public void ownVideoBecomesANewTemplate() throws Exception {
        Host.server();
        // The source is 160x120 and 5 s long, which the cut step below relies on when it pulls the
        // end ruler back from 5 s.
        File source = Media.pattern(tmp.newFile("own.mp4"), "160x120", 5);
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted before any screen starts, so the flow never stops
        // at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The editor must be ready before any screen that cuts or exports is built.
        Media.waitForEditor();

        // The library's add button → "video" → the system picker, request code 1.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        library.findViewById(R.id.choose_template).performClick();
        // The add button opens a chooser dialog, and the latest shown dialog is that chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.local_video_icon).performClick();
        // The picker may be started after the click returns. peek leaves the Intent queued, so the
        // get on the next line still receives it.
        Media.until(() -> shadowOf(library).peekNextStartedActivityForResult() != null, 5000);
        ShadowActivity.IntentForResult pick = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        assertTrue(Arrays.asList(pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("video/mp4"));
        // Registers the source file and returns a content Uri, which is handed back as the
        // picker's answer.
        Uri picked = MediaStoreProvider.install(source);
        // The result is delivered with the picker's own Intent, so the library receives it under
        // request code 1.
        shadowOf(library).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent toCut = shadowOf(library).getNextStartedActivity();
        assertEquals(CutVideoActivity.class.getName(), toCut.getComponent().getClassName());
        // The cut screen gets the picked Uri as a string and not as a file path.
        assertEquals(picked.toString(), toCut.getStringExtra("video_uri"));
        while (shadowOf(library).getNextStartedActivity() != null) ; // the picker's intent, answered

        // Cut: the start ruler to 1 s, the end ruler back from 5 s to 3 s (20 px = 20 ms a tick).
        CutVideoActivity cut = Robolectric.buildActivity(CutVideoActivity.class, toCut).setup().get();
        // An empty duration label means the clip has not loaded yet, and drags made before that
        // would not move the rulers.
        Media.until(() -> !cut.<TextView>findViewById(R.id.timeDuration).getText().toString().isEmpty(), 10000);
        // At 1 ms per px, dragging the start ruler 1000 px sets the start to 1000 ms. Dragging the
        // end ruler 2000 px the other way takes the end from 5000 to 3000 ms, so the duration
        // label shows 2 s as 00:02:00.
        Media.drag(cut.findViewById(R.id.startChoose), 2000, 10, 1000, 10);
        Media.drag(cut.findViewById(R.id.endChoose), 0, 10, 2000, 10);
        assertEquals("00:02:00", cut.<TextView>findViewById(R.id.timeDuration).getText().toString());
        cut.findViewById(R.id.next).performClick();
        // The dialog appears only after the cut has been processed, which is why the wait is up to
        // 30 s. Answering "no" skips cropping.
        Media.dialogWith(R.id.no, 30000).findViewById(R.id.no).performClick();
        Intent toNew = shadowOf(cut).getNextStartedActivity();
        assertEquals(NewTemplateActivity.class.getName(), toNew.getComponent().getClassName());
        File cutFile = new File(toNew.getStringExtra("video_path"));
        // The cut file's real duration is checked with a 0.15 s tolerance, because the trimmed
        // clip need not end exactly on the ruler times.
        assertEquals(2.0, Double.parseDouble(Media.probe(cutFile, "format=duration")), 0.15);

        // New template: two caption segments with text.
        NewTemplateActivity editor = Robolectric.buildActivity(NewTemplateActivity.class, toNew).setup().get();
        View circle = editor.findViewById(R.id.circle_view);
        // A zero width means the circle has not been laid out, and the geometry of the drag below
        // would collapse to its centre.
        Media.until(() -> circle.getWidth() > 0 && editor.findViewById(R.id.next).getVisibility() != View.GONE, 10000);
        NewTemplatePresenter presenter = presenterOf(editor);
        // The timeline total is zero until the video's length is known. The expected shift below
        // is a tenth of that total.
        Media.until(() -> presenter.getCircleTimeline().getTotalDuration() > 0, 10000);
        addCaption(editor, circle, "first words");
        // Tick confirms the first segment, so the second tap adds a new segment instead of editing
        // the first.
        editor.findViewById(R.id.tick).performClick();
        addCaption(editor, circle, "second words");
        // The list holds the timeline's own pair objects, so second still reflects the drag made
        // below.
        List<DurationPair> pairs = presenter.getCircleTimeline().getPairs();
        assertEquals(2, pairs.size());
        // Drag the second segment's end 36 degrees (a tenth of the video) further round the circle.
        DurationPair second = pairs.get(1);
        long end = second.getEndPoint();
        // c is the circle's centre and r is the ring radius. At xhdpi the density is 2, so a 600
        // px circle gives c 300 and r 300 − 48 = 252.
        float c = circle.getWidth() / 2f;
        float r = c - editor.getResources().getDisplayMetrics().density * 24; // the ring: innerMargin in
        double from = Math.toRadians(second.getEndAngle());
        // A turn of 36 degrees is 360/10, a tenth of the video: on a 2000 ms total the end should
        // move 200 ms.
        double to = Math.toRadians(second.getEndAngle() + 36);
        // With y pointing down on screen, a growing angle moves clockwise, so the drag follows the
        // ring from the current end point to the later one.
        Media.drag(circle, (float) (c + r * Math.cos(from)), (float) (c + r * Math.sin(from)),
                (float) (c + r * Math.cos(to)), (float) (c + r * Math.sin(to)));
        // The old end is compared with the live end point, within 5 ms for the rounding of touch
        // positions to angles.
        assertEquals(end + presenter.getCircleTimeline().getTotalDuration() / 10, second.getEndPoint(), 5);
        editor.findViewById(R.id.tick).performClick();

        // Back asks before leaving; "no" stays.
        editor.onBackPressed();
        // The confirm dialog is shown straight after back. Choosing "no" must leave the activity
        // running.
        Media.dialogWith(R.id.no, 2000).findViewById(R.id.no).performClick();
        assertFalse(editor.isFinishing());

        // Play all: the caption preview follows the player's position (put into the second segment).
        editor.findViewById(R.id.play_all_bt).performClick();
        // The pause lands halfway between the segment start and its end before the drag. That
        // point lies inside the segment both before and after the end moved.
        editor.<TextureVideoView>findViewById(R.id.video_view).pauseAt((second.getStartPoint() + end) / 2);
        ViewGroup video = editor.findViewById(R.id.video_container);
        // The caption preview is the container's last child, added on top of the video.
        TextView preview = (TextView) video.getChildAt(video.getChildCount() - 1);
        Media.until(() -> "second words".contentEquals(preview.getText()), 10000);

        // Export: the result screen gets a GIF of the cut length and the template with both captions.
        editor.findViewById(R.id.next).performClick();
        // Export encodes the GIF and copies files, so up to 60 s are allowed before the result
        // screen is started.
        Media.until(() -> shadowOf(editor).peekNextStartedActivity() != null, 60000);
        Intent result = shadowOf(editor).getNextStartedActivity();
        assertEquals(EditSuccessActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("is_new_template", false));
        // The export showed a loading dialog at some point, even if it has closed by now.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof RectLoadingDialog));
        File gif = new File(result.getStringExtra("tmp_gif_url"));
        assertEquals("gif", Media.probe(gif, "format=format_name"));
        // The GIF's duration matches the 2 s cut within 0.2 s.
        assertEquals(2.0, Double.parseDouble(Media.probe(gif, "format=duration")), 0.2);
        Template template = (Template) result.getSerializableExtra("template");
        List<SubtitleEvents.Event> events = ((SubtitlesContent) template.getSubtitlesContent()).getDialogEvents();
        assertEquals(2, events.size());
        for (int i = 0; i < 2; i++) {
            // Each event's start and end must equal its pair's points after cs formatting, so the
            // events come straight from the timeline pairs in the same order.
            assertEquals(cs(pairs.get(i).getStartPoint()), events.get(i).getStart());
            assertEquals(cs(pairs.get(i).getEndPoint()), events.get(i).getEnd());
        }
        assertEquals("first words", events.get(0).getText());
        assertEquals("second words", events.get(1).getText());
        // The template keeps a video file that exists on disk, not just a path.
        assertTrue(template.getVideo().exists());
    }

    /**
     * Formats milliseconds as 0:MM:SS.CC with the hour fixed at 0 and the hundredths truncated.
     * For example, 61234 ms gives 1 minute, 61 % 60 = 1 second and 234 / 10 = 23, which is
     * "0:01:01.23".
     */
    private static String cs(long ms) {
        return String.format("0:%02d:%02d.%02d", ms / 60000, ms / 1000 % 60, ms % 1000 / 10);
    }

    /** Taps the middle of the circle (adds a segment), types the text and confirms it. */
    private static void addCaption(NewTemplateActivity editor, View circle, String text) {
        float c = circle.getWidth() / 2f;
        // A tap at the centre, inside the ring, adds a new segment and opens the text entry.
        Media.tap(circle, c, c);
        // The entry field is shown only once the layout has shrunk as if the soft keyboard had
        // opened.
        keyboard(editor, true);
        Media.until(() -> editor.findViewById(R.id.enter_text) != null
                && editor.findViewById(R.id.enter_text).isShown(), 5000);
        EditText input = editor.findViewById(R.id.enter_text);
        input.setText(text);
        // The search is limited to the fragment because the editor screen has its own next button,
        // which exports.
        editor.findViewById(R.id.fragment_container).findViewById(R.id.next).performClick();
        // Restoring the height hands control back to the circle, which is awaited on the next line
        // before the next caption or drag.
        keyboard(editor, false);
        Media.until(() -> circle.getVisibility() == View.VISIBLE, 5000);
    }

    /** The window resizing as the soft keyboard opens (500 px less) or closes again. */
    private static void keyboard(NewTemplateActivity editor, boolean shown) {
        // Re-measures the keyboard root at its current width and a height 500 px smaller or
        // larger. Calls must come in shown/hidden pairs, or the height drifts by 500 px each time.
        View root = editor.findViewById(R.id.keyboard);
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() + (shown ? -500 : 500), View.MeasureSpec.EXACTLY));
    }

    private static NewTemplatePresenter presenterOf(NewTemplateActivity editor) throws Exception {
        // Reads the private field named presenter, and throws NoSuchFieldException if that field
        // is renamed.
        java.lang.reflect.Field f = NewTemplateActivity.class.getDeclaredField("presenter");
        f.setAccessible(true);
        return (NewTemplatePresenter) f.get(editor);
    }
}
