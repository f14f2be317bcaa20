/*
 * Stand-in for the device's media service behind android.media.MediaMetadataRetriever, which
 * Robolectric doesn't provide (its own shadow answers only what a test registered beforehand).
 * Host side: compiled with the tests. This shadow answers what util/VideoMetadata.kt asks, from
 * the real file: the video's size with Debian's ffprobe, its first frame with ffmpeg (as PNG
 * decoded into a Bitmap). src/test/resources/robolectric.properties enables it for every run, in
 * the place of Robolectric's ShadowMediaMetadataRetriever. The real constructor's native_setup is
 * native, which Robolectric already runs as a no-op.
 */
package com.evnenix.android.iemoji.standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowFfmpegMediaMetadataRetriever {

    private String path;
    /** ffprobe's key=value answers: width, height. */
    private final Map<String, String> probe = new HashMap<>();

    @Implementation
    protected void setDataSource(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            throw new IllegalArgumentException("setDataSource failed: no such file " + path);
        }
        String out = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height",
                "-of", "default=nw=1", file.getAbsolutePath()), StandardCharsets.UTF_8);
        probe.clear();
        for (String line : out.split("\n")) {
            int eq = line.indexOf('=');
            String value = eq < 0 ? "" : line.substring(eq + 1).trim();
            if (eq > 0 && !value.isEmpty() && !value.equals("N/A")) {
                probe.put(line.substring(0, eq).trim(), value);
            }
        }
        this.path = file.getAbsolutePath();
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (path == null) {
            return null;
        }
        // Only the video width and height are answered; any other key, such as duration or
        // rotation, gives null here, while a device reads it from the file.
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return probe.get("width");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return probe.get("height");
            default:
                return null;
        }
    }

    /** The first frame, as ffmpeg decodes it; null as on a device when there is none. */
    @Implementation
    protected Bitmap getFrameAtTime() {
        if (path == null) {
            return null;
        }
        byte[] png;
        try {
            // This always takes the first frame, while the platform's no-argument getFrameAtTime
            // may return a representative frame from any time position.
            png = run("ffmpeg", "-nostdin", "-v", "error", "-i", path,
                    "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-");
        } catch (RuntimeException e) {
            return null;
        }
        return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** Runs a command with stdin closed and returns its stdout; a failure becomes a RuntimeException. */
    private static byte[] run(String... command) {
        List<String> cmd = new ArrayList<>(Arrays.asList(command));
        File err = null;
        try {
            err = File.createTempFile("media-standin", ".err");
            Process p = new ProcessBuilder(cmd).redirectError(err).start();
            p.getOutputStream().close();
            byte[] out = readAll(p.getInputStream());
            int rc = p.waitFor();
            if (rc != 0) {
                String msg = new String(readAll(new java.io.FileInputStream(err)), StandardCharsets.UTF_8);
                throw new RuntimeException(cmd + " exited " + rc + ": " + msg.trim());
            }
            return out;
        } catch (IOException e) {
            throw new RuntimeException("cannot run " + cmd, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted: " + cmd, e);
        } finally {
            if (err != null) {
                err.delete();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
