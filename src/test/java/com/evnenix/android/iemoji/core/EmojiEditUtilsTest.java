/*
 * Runs real ffmpeg on the command arrays that buildFfmpegCommand returns. Before each test a blue
 * one-second video and a one-line ASS file are written into a temporary folder. run executes a
 * command, returns its stdout and fails the test on a nonzero exit. brightTopLeft decodes the
 * first GIF frame to raw RGB and counts the light pixels in the corner where the watermark is
 * drawn.
 */
package com.evnenix.android.iemoji.core;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The export command EmojiEditor hands to ffmpeg, run with Debian's ffmpeg as the native stand-in does. */
public class EmojiEditUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] run(String... cmd) throws Exception {
        // stderr goes to the test console. stdout is read fully before waitFor, so a large raw
        // frame cannot stall the process on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        // The command text is the assertion message, so a failure shows which call broke.
        assertEquals(Arrays.toString(cmd), 0, p.waitFor());
        return out.toByteArray();
    }

    /** Bright pixels in the top-left 80x24 of the GIF's first frame, where the watermark goes. */
    private static int brightTopLeft(File gif) throws Exception {
        // crop=80:24:0:0 keeps the top-left 80 by 24 area, and rgb24 on stdout gives 3 bytes a
        // pixel, so 80*24*3 = 5760 bytes.
        byte[] rgb = run("ffmpeg", "-v", "error", "-i", gif.getPath(), "-vf", "crop=80:24:0:0",
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        int count = 0;
        // A pixel counts only when both red and green exceed 150. Blue is ignored, so the blue
        // background never counts.
        for (int i = 0; i < rgb.length; i += 3) if ((rgb[i] & 0xFF) > 150 && (rgb[i + 1] & 0xFF) > 150) count++;
        return count;
    }

    private File video;
    private File ass;

    /** A one-second blue 160x120 video and a subtitle file with one line. */
    @Before
    public void writeVideoAndSubtitles() throws Exception {
        video = new File(tmp.getRoot(), "t.mp4");
        ass = new File(tmp.getRoot(), "t_tmp.ass");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=blue:size=160x120:rate=10", "-t", "1",
                "-pix_fmt", "yuv420p", video.getPath());
        // Alignment 2 puts the one line at the bottom, away from the corner brightTopLeft reads,
        // so the subtitles alone leave that count at zero.
        Files.write(ass.toPath(), ("[Script Info]\nPlayResX: 160\nPlayResY: 120\n[V4+ Styles]\n"
                + "Format: Name, Fontsize, PrimaryColour, BorderStyle, Outline, Shadow, Alignment,MarginL, MarginR, MarginV\n"
                + "Style: sorry,20,&H0000FFFF,1,1.0,0.0,2,0,0,1\n[Events]\nFormat: Layer, Start, End, Style, Text\n"
                + "Dialogue: 0,0:00:00.00,0:00:01.00,sorry,Hello\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void burnsTheSubtitlesIntoAGifWithTheWatermarkOnlyWhenAsked() throws Exception {
        File plain = new File(tmp.getRoot(), "plain.gif");
        // No watermark and no clip info: the baseline command.
        String[] cmd = EmojiEditUtils.INSTANCE.buildFfmpegCommand(video.getPath(), ass.getPath(), plain.getPath(), false, null);
        assertEquals("ffmpeg", cmd[0]);
        assertEquals(plain.getPath(), cmd[cmd.length - 1]);
        assertFalse(String.join(" ", cmd).contains("drawtext"));
        run(cmd);

        File marked = new File(tmp.getRoot(), "marked.gif");
        run(EmojiEditUtils.INSTANCE.buildFfmpegCommand(video.getPath(), ass.getPath(), marked.getPath(), true, null));

        // Zero in the plain GIF shows the subtitles stay out of that corner, so the count in the
        // marked GIF comes from the watermark.
        assertEquals(0, brightTopLeft(plain));
        assertTrue(brightTopLeft(marked) > 10);
    }

    /** With clip info the crop comes first in the one filter chain, so subtitles and watermark stay on the cropped frame. */
    @Test
    public void clipInfoCropsUnderTheSubtitlesAndWatermark() throws Exception {
        File gif = new File(tmp.getRoot(), "clip.gif");
        // The region is expected to yield a 120 by 90 frame, which ffprobe's width and height
        // confirm below.
        run(EmojiEditUtils.INSTANCE.buildFfmpegCommand(video.getPath(), ass.getPath(), gif.getPath(), true,
                new ClipInfo(10, null, new ClipInfo.Region(120, 90, 20, 10))));
        assertEquals("120,90", new String(run("ffprobe", "-v", "error", "-show_entries", "stream=width,height",
                "-of", "csv=p=0", gif.getPath()), StandardCharsets.UTF_8).trim());
        assertTrue(brightTopLeft(gif) > 10);
    }
}
