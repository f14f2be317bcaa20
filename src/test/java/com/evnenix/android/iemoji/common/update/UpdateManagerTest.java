/*
 * Runs the update check end to end. version.json on the Host server is first served as-is and must
 * advertise v2.1.7. It is then replaced with an older version and restored in finally. Dialogs are
 * counted among all those Robolectric has shown, and the About entry is found through the fragment
 * tagged about inside the InfoActivity that InfoActivityTest opens.
 */
package com.evnenix.android.iemoji.common.update;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import com.evnenix.android.iemoji.Host;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.module.home.MainActivity;
import com.evnenix.android.iemoji.module.info.InfoActivity;
import com.evnenix.android.iemoji.module.info.InfoActivityTest;
import com.evnenix.android.iemoji.widget.CircleTextView;
import com.evnenix.android.iemoji.widget.VersionUpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * UpdateManager keeps the last fetched version for the whole class loader, so this one test walks
 * both server answers in order: newer, then not newer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * Includes dismissed dialogs, so the size grows with every dialog opened.
     */
    private static List<Dialog> updateDialogs() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof VersionUpdateDialog).collect(Collectors.toList());
    }

    private static CircleTextView checkEntry(InfoActivity info) {
        // Throws a NullPointerException if no fragment tagged about is attached or if it has no
        // view yet.
        return info.getSupportFragmentManager().findFragmentByTag("about").getView().findViewById(R.id.check_new_version);
    }

    @Test
    public void newerServerVersionOpensTheDialogAtStartAndFromAboutElseAToastSaysUpToDate() throws Exception {
        Path data = new File(Host.server().dataDir(), "version.json").toPath();
        byte[] served = Files.readAllBytes(data);
        try {
            MainActivity main = InfoActivityTest.home();
            // Requires exactly one dialog, and that it is showing, so the start-up check opens
            // only one.
            Host.waitUntil(() -> updateDialogs().size() == 1 && updateDialogs().get(0).isShowing(), 10000);
            Dialog atStart = updateDialogs().get(0);
            // The dialog's context wraps the home activity, which shows it was opened on
            // MainActivity.
            assertEquals(main, ((ContextWrapper) atStart.getContext()).getBaseContext());
            assertEquals("v2.1.7", ((TextView) atStart.findViewById(R.id.tv_version_name)).getText().toString());
            // Each message line ends with a blank line, the last one included.
            assertEquals("1.Faster template downloads\n\n2.New text colours\n\n3.Bug fixes\n\n",
                    ((TextView) atStart.findViewById(R.id.tv_version_brief)).getText().toString());
            atStart.findViewById(R.id.tv_no_update).performClick();
            assertFalse(atStart.isShowing());

            InfoActivity info = InfoActivityTest.openInfo(main);
            // The red dot marks a known newer version before anything is clicked.
            assertTrue(checkEntry(info).getDrawRedDot());
            checkEntry(info).performClick();
            // The last shown dialog is the one this click opened.
            Dialog fromAbout = updateDialogs().get(updateDialogs().size() - 1);
            assertTrue(fromAbout.isShowing());
            fromAbout.findViewById(R.id.tv_update_now).performClick();
            assertFalse(fromAbout.isShowing());
            // The update button starts a view intent on the application with the download address.
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://static.example/download/iemoji-2.1.7.apk", view.getDataString());

            // versionCode 16, named v2.1.6, is expected not to count as newer.
            Files.write(data, "{\"versionCode\":16,\"version\":\"v2.1.6\",\"url\":\"u\",\"msg\":[]}"
                    .getBytes(StandardCharsets.UTF_8));
            int shown = updateDialogs().size();
            MainActivity again = InfoActivityTest.home();
            // hasNewVersion turning false proves the new answer was fetched, since UpdateManager
            // still held the newer version from the first launch.
            Host.waitUntil(() -> !UpdateManager.INSTANCE.hasNewVersion(), 10000);
            // shown was read before the relaunch, so an equal count means no dialog opened at
            // start.
            assertEquals(shown, updateDialogs().size());
            InfoActivity current = InfoActivityTest.openInfo(again);
            assertFalse(checkEntry(current).getDrawRedDot());
            checkEntry(current).performClick();
            // With nothing newer, the click opens no dialog and only shows a toast.
            assertEquals(shown, updateDialogs().size());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.already_new_version),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            Files.write(data, served);
        }
    }
}
