/*
 * Checks the notice dialog that MainActivity shows from config.json on the Host server. The test
 * rewrites that file between three launches and counts NoticeDialogs among all the dialogs shown
 * so far. The original bytes are put back at the end.
 */
package com.evnenix.android.iemoji.common.config;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.evnenix.android.iemoji.Host;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.module.home.MainActivity;
import com.evnenix.android.iemoji.widget.NoticeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    /**
     * Shown dialogs accumulate over the whole test, so the count is expected to be 1 after the
     * first launch, still 1 after the second and 2 after the third.
     */
    private static List<Dialog> notices() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof NoticeDialog).collect(Collectors.toList());
    }

    /**
     * The notice is always version 1 with the message Hello; only the a flag and keep_showing
     * vary. For example, (false, true) writes
     * {"a":false,"notice":{"version":1,"keep_showing":true,"msg":"Hello"}}.
     */
    private static void serve(Path data, boolean watermark, boolean keepShowing) throws Exception {
        Files.write(data, ("{\"a\":" + watermark + ",\"notice\":{\"version\":1,\"keep_showing\":" + keepShowing
                + ",\"msg\":\"Hello\"}}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void noticeAppearsOnceForANewVersionAndAgainOnlyWhenKeepShowing() throws Exception {
        Path data = new File(Host.server().dataDir(), "config.json").toPath();
        // The served bytes are kept so the finally block can restore the shared file for other
        // tests.
        byte[] served = Files.readAllBytes(data);
        try {
            serve(data, false, false);
            Robolectric.buildActivity(MainActivity.class).setup();
            Host.waitUntil(() -> notices().size() == 1, 10000);
            Dialog notice = notices().get(0);
            assertEquals("Hello", ((TextView) notice.findViewById(R.id.message)).getText().toString());
            notice.findViewById(R.id.button).performClick();
            assertFalse(notice.isShowing());

            // The same version again: nothing shown once the watermark flag ("a") from this answer is stored.
            serve(data, true, false);
            Robolectric.buildActivity(MainActivity.class).setup();
            // Waiting for the stored a flag, rather than for a dialog, proves this launch's answer
            // was applied; only after that does a count still at 1 mean no second notice was
            // shown.
            Host.waitUntil(() -> RuntimeEnvironment.getApplication()
                    .getSharedPreferences("notice", Context.MODE_PRIVATE).getBoolean("a", false), 10000);
            assertEquals(1, notices().size());

            // keep_showing is expected to bring version 1 back even though it was already shown
            // and dismissed.
            serve(data, false, true);
            Robolectric.buildActivity(MainActivity.class).setup();
            Host.waitUntil(() -> notices().size() == 2, 10000);
        } finally {
            Files.write(data, served);
        }
    }
}
