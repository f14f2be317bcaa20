/*
 * Runs the crop screen end to end under Robolectric. The first test builds a small patterned clip,
 * opens it in the cut screen, answers yes to the dialog there and opens the crop screen from the
 * intent that was started. It then drags the crop box and follows the next intent to check the
 * exported file's size. The second test opens the crop screen with no intent at all. The Media
 * helpers are called in a fixed order: pattern, then waitForEditor, then the activity.
 */
package com.evnenix.android.iemoji.module.cropvideo;

import android.content.Intent;
import android.view.ViewGroup;

import com.evnenix.android.iemoji.Media;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.module.editvideo.CutVideoActivity;
import com.evnenix.android.iemoji.module.newtemplate.NewTemplateActivity;
import com.evnenix.android.iemoji.standin.MediaStoreProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropVideoActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Cut → "yes" → the crop box's top-left handle dragged to the corner → a 3/4-size video. */
    @Test
    public void cropBranchProducesAVideoOfTheChosenSize() throws Exception {
        // Media.pattern writes a 160x120 patterned clip into the rule's temporary folder. The crop
        // later checks the output size against these dimensions.
        File source = Media.pattern(tmp.newFile("wide.mp4"), "160x120", 2);
        // This call comes before any activity is built, so the screen finds the editor ready when
        // it starts.
        Media.waitForEditor();
        // MediaStoreProvider.install turns the file into a content URI string, which is the form
        // the cut screen reads from "video_uri".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutVideoActivity.class)
                .putExtra("video_uri", MediaStoreProvider.install(source).toString());
        CutVideoActivity cut = Robolectric.buildActivity(CutVideoActivity.class, intent).setup().get();
        // A non-empty duration label shows the clip has been loaded. Pressing next before then
        // would act on a screen with no video.
        Media.until(() -> cut.findViewById(R.id.timeDuration) != null
                && cut.<android.widget.TextView>findViewById(R.id.timeDuration).length() > 0, 20000);
        cut.findViewById(R.id.next).performClick();
        // The dialog can take up to 30 s to appear because the cut runs first. Choosing yes takes
        // the crop branch rather than going straight on.
        Media.dialogWith(R.id.yes, 30000).findViewById(R.id.yes).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so the later check on
        // the crop screen sees only that screen's intent.
        Intent toCrop = shadowOf(cut).getNextStartedActivity();
        assertEquals(CropVideoActivity.class.getName(), toCrop.getComponent().getClassName());

        CropVideoActivity crop = Robolectric.buildActivity(CropVideoActivity.class, toCrop).setup().get();
        ViewGroup player = crop.findViewById(R.id.videoView);
        // Child 0 is the video surface and child 1 is the crop overlay. The overlay is wider than
        // the video by a handle margin on each side, so the wait ends only once both are laid out.
        Media.until(() -> player.getChildAt(0).getWidth() > 0
                && player.getChildAt(1).getWidth() > player.getChildAt(0).getWidth(), 5000);
        int videoW = player.getChildAt(0).getWidth();
        int videoH = player.getChildAt(0).getHeight();
        // The handle margin is half the extra width. For example, an overlay 40 px wider than the
        // video gives a margin of 20 px on each side.
        float handle = (player.getChildAt(1).getWidth() - videoW) / 2f;
        // The press starts a quarter of the video in from the overlay's padded edge, where the
        // top-left handle is expected to be. It then moves to (-500, -500), well past the overlay.
        // The expected 120x90 output, which is 3/4 of 160x120, relies on the handle stopping at
        // the video's corner.
        Media.drag(player.getChildAt(1), handle + videoW / 4f, handle + videoH / 4f, -500, -500);
        crop.findViewById(R.id.crop_finish).performClick();
        // The crop export runs in the background, so the test polls the shadow for a started
        // activity for up to 30 s.
        Media.until(() -> shadowOf(crop).peekNextStartedActivity() != null, 30000);
        Intent next = shadowOf(crop).getNextStartedActivity();
        assertEquals(NewTemplateActivity.class.getName(), next.getComponent().getClassName());
        // ffprobe reports the output's width and height as "120,90", which is 160 and 120 each
        // scaled by 3/4.
        assertEquals("120,90", Media.probe(new File(next.getStringExtra("video_path")), "stream=width,height"));
    }

    /** Opened without the "video_uri" extra, the screen shows the error toast and closes. */
    @Test
    public void withoutAVideoTheScreenShowsTheErrorAndCloses() {
        // The activity is built with only create(), not setup(), because the screen finishes
        // itself inside onCreate when it has no video.
        CropVideoActivity crop = Robolectric.buildActivity(CropVideoActivity.class).create().get();
        assertTrue(crop.isFinishing());
        assertEquals(crop.getString(R.string.choose_video_error), ShadowToast.getTextOfLatestToast());
    }
}
