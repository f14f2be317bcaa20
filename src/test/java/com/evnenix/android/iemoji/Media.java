/*
 * Static helpers for Robolectric tests. pattern and probe call ffmpeg and ffprobe through run,
 * which captures the merged output in a temp file and throws with that text on a nonzero exit.
 * until, waitForEditor and dialogWith poll through Host.waitUntil, which runs the main looper in
 * 20 ms clock steps. drag and tap build finger gestures from touch, which stamps each event
 * relative to the uptime at the moment of the call.
 */
package com.evnenix.android.iemoji;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evnenix.android.iemoji.util.PreferenceStore;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;


/**
 * What the new-template tests share: media made with ffmpeg, facts read back with ffprobe, the
 * main looper run with its clock moving (for animations and posted delays), and finger gestures.
 */
public final class Media {
    private Media() {
    }

    /** A test pattern video (or a GIF, by the name) of the given size and seconds, 10 fps. */
    public static File pattern(File out, String size, int seconds) throws Exception {
        // -y overwrites an existing output. The lavfi testsrc source makes 10 frames a second and
        // -t caps the length, so seconds=3 gives 30 frames.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=size=" + size + ":rate=10", "-t", "" + seconds));
        // yuv420p is forced only for outputs that are not GIF; for a GIF the pixel format is left
        // to ffmpeg.
        if (!out.getName().endsWith(".gif")) cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p"));
        cmd.add(out.getAbsolutePath());
        run(cmd);
        return out;
    }

    /** ffprobe's answer for the entries, e.g. "stream=width,height" or "format=duration". */
    public static String probe(File file, String entries) throws Exception {
        // Only the first video stream is queried, and csv=p=0 drops the section name. So
        // "stream=width,height" on a 320x240 file returns "320,240" once trimmed.
        return run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
                "-of", "csv=p=0", file.getAbsolutePath())).trim();
    }

    /**
     * Output goes to a file rather than a pipe, so the child cannot stall on a full pipe buffer
     * while waitFor blocks. stderr is merged in so that a failure message carries ffmpeg's error
     * text.
     */
    private static String run(List<String> cmd) throws Exception {
        File log = File.createTempFile("ffmpeg", ".out");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        int rc = p.waitFor();
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The log is deleted before the exit code is checked, so its text survives only in the
        // returned string or in the exception.
        log.delete();
        if (rc != 0) throw new IOException(cmd + " failed: " + out);
        return out;
    }

    /** Waits until the app has loaded its ffmpeg library (EmojiEditor.initConfig). */
    public static void waitForEditor() {
        // Polls the stored flag for up to 30 seconds through until, so the looper clock keeps
        // advancing while it waits.
        until(() -> PreferenceStore.Companion.getInstance().get("init_font_config", false), 30000);
    }

    /** Runs the main looper, moving its clock 20 ms a step, until the condition holds. */
    public static void until(BooleanSupplier condition, long timeoutMs) {
        Host.waitUntil(condition, timeoutMs, Duration.ofMillis(20));
    }

    /** Waits until the latest dialog shows the view with that id, and returns the dialog. */
    public static Dialog dialogWith(int viewId, long timeoutMs) {
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        }, timeoutMs);
        // The latest dialog is read again after the wait; it is the one the condition accepted
        // unless a newer dialog was shown in between.
        return ShadowDialog.getLatestDialog();
    }

    /** A finger put down at (x, y), moved to (x2, y2), held still for a second and lifted. */
    public static void drag(View view, float x, float y, float x2, float y2) {
        // Each touch call reads uptime afresh, so the one-second hold exists only in the event
        // time offsets (500 to 1500 ms); no real time passes between the calls.
        touch(view, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(view, MotionEvent.ACTION_MOVE, 500, x2, y2);
        touch(view, MotionEvent.ACTION_MOVE, 1500, x2, y2);
        touch(view, MotionEvent.ACTION_UP, 1600, x2, y2);
    }

    /** A quick tap at (x, y). */
    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(view, MotionEvent.ACTION_UP, 50, x, y);
    }

    /** One finger event at (x, y), offset ms after now. */
    public static void touch(View view, int action, long offset, float x, float y) {
        // The same uptime reading serves as the gesture's down time and as the base that offset is
        // added to; the final 0 is the meta state, meaning no modifier keys.
        long down = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down, down + offset, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so a view must not keep a reference to it.
        event.recycle();
    }
}
