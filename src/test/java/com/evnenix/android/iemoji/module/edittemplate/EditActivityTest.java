/*
 * Drives the template editor through Robolectric. Every test taps the home feed's first template,
 * waits while its download progress dialog shows, and then builds EditActivity from the intent
 * that was started. The tests fill caption slots, move between them, style them and press next on
 * the last slot, which exports a GIF and starts EditSuccessActivity. The exported GIF is then
 * checked with the ffmpeg and ffprobe command-line tools, run as child processes, and its
 * serialized Template is checked too. The helpers each consume the started intent, so every export
 * is read only once.
 */
package com.evnenix.android.iemoji.module.edittemplate;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evnenix.android.iemoji.Host;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.common.repository.WorkInfoRepository;
import com.evnenix.android.iemoji.core.subtitle.SubtitlesContent2;
import com.evnenix.android.iemoji.data.Template;
import com.evnenix.android.iemoji.data.WorkInfo;
import com.evnenix.android.iemoji.data.subtitle.SubtitleStyles;
import com.evnenix.android.iemoji.module.home.MainActivity;
import com.evnenix.android.iemoji.module.preview.EditSuccessActivity;
import com.evnenix.android.iemoji.util.ColorUtil;
import com.evnenix.android.iemoji.util.PathUtil;
import com.evnenix.android.iemoji.util.PreferenceStore;
import com.evnenix.android.iemoji.widget.TextStyleDialog;
import com.evnenix.android.iemoji.widget.colorChoose.ColorPickerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A feed template opened from the home list, its captions filled and styled, the GIF exported. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Before
    public void setUp() {
        // The feed and the template downloads need the local template server, so it is set up
        // before anything else.
        Host.server();
        // the editor's native library (FFmpeg) is loaded on an io thread by IEmojiApp
        Host.waitUntil(() -> PreferenceStore.Companion.getInstance().get("init_font_config", false), 20000);
    }

    /** Taps the home list's first template (t01: "Me at 8:59%Me at 9:01") and opens the editor it starts. */
    private static EditActivity openFirstTemplate() {
        // setup() takes MainActivity through create, start and resume, which is what makes the
        // feed load.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.template_list);
        // The wait ends once row 0 has a bound view holder, so the tap below hits a real item.
        Host.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 20000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping a row shows a ProgressDialog while the template's files download. The dialog
        // must be gone by the time the editor intent appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Host.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 30000);
        assertFalse(progress.isShowing());
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        return Robolectric.buildActivity(EditActivity.class, edit).setup().get();
    }

    /**
     * On the last slot, next starts the export. The test waits up to 60 s for EditSuccessActivity.
     * Because the intent is popped from the queue, a second call waits for a new export rather
     * than returning the old one.
     */
    private static Intent pressNextUntilStarted(EditActivity edit) {
        edit.findViewById(R.id.next).performClick();
        Host.waitUntil(() -> shadowOf(edit).peekNextStartedActivity() != null, 60000);
        Intent success = shadowOf(edit).getNextStartedActivity();
        assertEquals(EditSuccessActivity.class.getName(), success.getComponent().getClassName());
        return success;
    }

    /**
     * Sends one synthetic event at x on the view's vertical centre. Down time and event time are
     * both "now", and the meta state is 0.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /**
     * Runs a command with its stderr passed through to the test output and its stdout collected.
     * Stdout is drained fully before waitFor, so a full pipe cannot stall the child. A non-zero
     * exit fails the test.
     */
    private static byte[] run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        assertEquals(0, p.waitFor());
        return out.toByteArray();
    }

    /** Pixels of frame n's bottom 24 rows whose green is high (the yellow caption on t01's red). */
    private static int captionPixels(File gif, int n) throws Exception {
        // The filter picks frame n (the comma is escaped for ffmpeg's filter syntax) and crops the
        // full width of its bottom 24 rows. It writes one raw rgb24 frame to stdout.
        byte[] rgb = run("ffmpeg", "-v", "error", "-i", gif.getPath(), "-vf",
                "select=eq(n\\," + n + "),crop=iw:24:0:ih-24", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        int count = 0;
        // Starting at index 1 with a step of 3 reads the green byte of each RGB pixel. The
        // caption's yellow, 0xFFEB3B, has green 0xEB (235), which is above 140, while the red
        // background is expected to stay below.
        for (int i = 1; i < rgb.length; i += 3) if ((rgb[i] & 0xFF) > 140) count++;
        return count;
    }

    private static String text(EditActivity edit, int id) {
        return ((TextView) edit.findViewById(id)).getText().toString();
    }

    @Test
    public void feedTemplateFilledStyledAndExportedAsGif() throws Exception {
        EditActivity edit = openFirstTemplate();
        TextView caption = edit.findViewById(R.id.edit_text);
        // Template t01 has two caption slots, so the counter shows "1/2". Each slot's template
        // text appears as the hint, not as typed text.
        assertEquals("1/2", text(edit, R.id.current_word) + "/" + text(edit, R.id.total_word));
        assertEquals("Me at 8:59", caption.getHint().toString());
        caption.setText("Ready early");
        // On a slot that is not the last, next only moves to the following slot. This sets the
        // second caption instead of exporting.
        edit.findViewById(R.id.next).performClick();
        caption.setText("Still asleep");

        edit.findViewById(R.id.setting).performClick();
        // The style settings open as a TextStyleDialog, which is reached through the latest dialog
        // the shadow recorded.
        TextStyleDialog style = (TextStyleDialog) ShadowDialog.getLatestDialog();
        View sizes = style.findViewById(R.id.size_picker);
        // The size picker needs a width before a touch can be placed at 80 % of it.
        Host.waitUntil(() -> sizes.getWidth() > 0, 5000);
        ColorPickerLayout colors = style.findViewById(R.id.color_picker_list);
        touch(colors.getChildAt(3), MotionEvent.ACTION_UP, 10); // yellow, 0xFFFFEB3B
        // The test does not compute the chosen size from the touch position. It reads the picked
        // value back from the font_size label and compares it with the exported style later.
        touch(sizes, MotionEvent.ACTION_DOWN, sizes.getWidth() * 0.8f);
        int size = Integer.parseInt(((TextView) style.findViewById(R.id.font_size)).getText().toString());
        style.findViewById(R.id.add_shadow).performClick(); // shadow off
        style.dismiss();

        Intent success = pressNextUntilStarted(edit);
        File gif = new File(success.getStringExtra("tmp_gif_url"));
        // The output format is "codec,frames". -count_frames makes ffprobe decode the stream, so
        // nb_read_frames holds the real frame count.
        String probe = new String(run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=codec_name,nb_read_frames", "-of", "csv=p=0", gif.getPath())).trim();
        // substring(4) skips the "gif," prefix. More than one frame means the export is animated.
        assertTrue(probe, probe.startsWith("gif,") && Integer.parseInt(probe.substring(4)) > 1);
        // t01's two captions run 0-1 s and 1-2 s at 15 fps: frame 5 (0.33 s) and frame 15 (1.0 s) show both.
        assertTrue(captionPixels(gif, 5) > 20 && captionPixels(gif, 15) > 20);

        // The Template carried in the intent holds the subtitles the export used, with one dialog
        // event per slot in order.
        SubtitlesContent2 subtitles = ((Template) success.getSerializableExtra("template")).getSubtitlesContent();
        assertEquals("Ready early", subtitles.getDialogEvent(0).getText());
        assertEquals("Still asleep", subtitles.getDialogEvent(1).getText());
        SubtitleStyles.Style s = subtitles.getStyles().get(0);
        assertTrue(size > 26);
        assertEquals(size, s.getFontSize());
        // Colours are stored in the ColorUtil hex form, so the expected value goes through the
        // same conversion.
        assertEquals(ColorUtil.INSTANCE.colorToHex(0xFFFFEB3B), s.getPrimaryColour());
        // Turning the shadow off is expected to show up as an outline of 0 on the exported style.
        assertEquals(0f, s.getOutline(), 0f);
    }

    @Test
    public void previousNextKeepEachSlotAnEmptySlotTakesItsPlaceholderAndASavedExportIsReused() throws Exception {
        EditActivity edit = openFirstTemplate();
        TextView caption = edit.findViewById(R.id.edit_text);
        View previous = edit.findViewById(R.id.previous);
        // On the first slot the previous button is INVISIBLE, which keeps its space in the layout,
        // rather than GONE.
        assertEquals(View.INVISIBLE, previous.getVisibility());
        caption.setText("First slot");
        edit.findViewById(R.id.next).performClick();
        assertEquals("2", text(edit, R.id.current_word));
        assertEquals("Me at 9:01", caption.getHint().toString());
        // Moving to a slot that has never been filled leaves the field empty. Only the hint
        // changes.
        assertEquals("", caption.getText().toString());
        assertEquals(View.VISIBLE, previous.getVisibility());

        caption.setText("Second slot");
        previous.performClick();
        assertEquals("1", text(edit, R.id.current_word));
        assertEquals("Me at 8:59", caption.getHint().toString());
        // Going back restores the text that was typed in slot 1, so each slot keeps its own text.
        assertEquals("First slot", caption.getText().toString());
        assertEquals(View.INVISIBLE, previous.getVisibility());
        previous.performClick(); // nothing before the first slot
        assertEquals("1", text(edit, R.id.current_word));

        // Slot 1 is emptied here so the export has to fill it from its placeholder.
        caption.setText("");
        edit.findViewById(R.id.next).performClick();
        // Slot 2 keeps "Second slot" even though it was never confirmed with next, because
        // previous saved it before switching.
        assertEquals("Second slot", caption.getText().toString());
        Intent first = pressNextUntilStarted(edit);
        // The default true makes this fail if the extra is missing. A first export of this content
        // has not been saved yet.
        assertFalse(first.getBooleanExtra("has_saved", true));
        Template template = (Template) first.getSerializableExtra("template");
        // The empty slot is exported with its hint text.
        assertEquals("Me at 8:59", template.getSubtitlesContent().getDialogEvent(0).getText());
        assertEquals("Second slot", template.getSubtitlesContent().getDialogEvent(1).getText());

        // Saved under its hash and recorded in works.db, the same export is not made again.
        File saved = new File(PathUtil.INSTANCE.getPicturePath(
                template.getTitle() + "-" + first.getStringExtra("hash") + ".gif"));
        // Files.copy fails if the parent folder is missing, so the folder is created first.
        saved.getParentFile().mkdirs();
        Files.copy(new File(first.getStringExtra("tmp_gif_url")).toPath(), saved.toPath());
        // A one-element array lets the completion lambda set a flag that the wait below can read.
        boolean[] added = {false};
        // The last argument to WorkInfo is 1L. This records the copied file against the template
        // in works.db.
        WorkInfoRepository.Companion.getInstance()
                .addWork(new WorkInfo(template.getTemplateId(), null, saved.getPath(), template.getTitle(), 1L))
                .subscribe(() -> added[0] = true);
        Host.waitUntil(() -> added[0], 10000);
        // The same captions give the same hash, so this export is expected to reuse the saved file
        // instead of building a new one.
        Intent again = pressNextUntilStarted(edit);
        assertEquals(saved.getPath(), again.getStringExtra("tmp_gif_url"));
        assertTrue(again.getBooleanExtra("has_saved", false));
    }

    /** Recreated (turned, say), the editor gets its typed caption back before it is laid out. */
    @Test
    public void aRecreatedEditorGetsItsCaptionBack() {
        // A real editor intent is taken from a full open, and a second controller is built from it
        // so that it can be recreated.
        Intent intent = openFirstTemplate().getIntent();
        ActivityController<EditActivity> editor = Robolectric.buildActivity(EditActivity.class, intent).setup();
        ((TextView) editor.get().findViewById(R.id.edit_text)).setText("Ready early");
        // recreate() saves the instance state, destroys the activity and builds a new one that is
        // handed that state. The typed text has to survive this round trip.
        editor.recreate();
        assertEquals("Ready early", text(editor.get(), R.id.edit_text));
    }
}
