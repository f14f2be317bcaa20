/*
 * Stand-in for the device's media service behind android.media.MediaMetadataRetriever, which
 * Robolectric doesn't provide (its own shadow answers only what a test registered beforehand).
 * Host side: compiled with the tests. This shadow answers from the real file with Debian's
 * ffprobe (size, duration, frame count) and ffmpeg (frames, as PNG decoded into a Bitmap).
 * A test enables it with @Config(shadows = ShadowFfmpegMediaMetadataRetriever.class); it then
 * takes the place of Robolectric's ShadowMediaMetadataRetriever. The real constructor's
 * native_setup and release() are native, which Robolectric already runs as no-ops.
 */
package com.evnenix.android.iemoji.standin;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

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
import java.util.Locale;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowFfmpegMediaMetadataRetriever {

    private String path;
    /** ffprobe's key=value answers: width, height, nb_frames, duration (seconds). */
    private final Map<String, String> probe = new HashMap<>();

    @Implementation
    protected void setDataSource(String path) {
        if (path == null) {
            throw new IllegalArgumentException("null path");
        }
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        File file = new File(path);
        if (!file.isFile()) {
            throw new IllegalArgumentException("setDataSource failed: no such file " + path);
        }
        String out = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height,nb_frames:format=duration",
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
    protected void setDataSource(String path, Map<String, String> headers) {
        setDataSource(path);
    }

    /** file:// Uris and content Uris whose provider answers the _data column (MediaStoreProvider). */
    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("null uri");
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            setDataSource(uri.getPath());
            return;
        }
        String data = null;
        Cursor c = context.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                data = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            c.close();
        }
        if (data == null) {
            throw new IllegalArgumentException("setDataSource failed: no file for " + uri);
        }
        setDataSource(data);
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (path == null) {
            return null;
        }
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return probe.get("width");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return probe.get("height");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT:
                return probe.get("nb_frames");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return probe.containsKey("width") ? "0" : null;
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return probe.containsKey("width") ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                String seconds = probe.get("duration");
                return seconds == null ? null
                        : String.valueOf(Math.round(Double.parseDouble(seconds) * 1000));
            default:
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime() {
        return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    /** The option is ignored: the frame is the one ffmpeg decodes at the time (the last one past the end). */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (path == null) {
            return null;
        }
        String at = String.format(Locale.ROOT, "%.6f", Math.max(timeUs, 0) / 1e6);
        Bitmap frame = frame("-ss", at);
        return frame != null || timeUs <= 0 ? frame : frame("-sseof", "-0.5");
    }

    @Implementation(minSdk = 28)
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        return getFrameAtTime(timeUs, option);
    }

    @Implementation
    protected void release() {
    }

    @Implementation(minSdk = 29)
    protected void close() {
    }

    private Bitmap frame(String seekOption, String seekValue) {
        byte[] png;
        try {
            png = run("ffmpeg", "-nostdin", "-v", "error", seekOption, seekValue, "-i", path,
                    "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-");
        } catch (RuntimeException e) {
            return null; // as on a device: no frame gives null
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
