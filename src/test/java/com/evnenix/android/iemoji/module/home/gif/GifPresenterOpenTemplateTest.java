/*
 * Covers what happens when a feed template is tapped and its files download: cancelling the
 * progress dialog, disposing the download, rotating the home screen and having no network. setUp
 * waits for the editor's native setup and for a bound first row. Host.holdIo returns a latch that
 * holds the io work until the test releases it, and tearDown clears the RxJava hooks.
 */
package com.evnenix.android.iemoji.module.home.gif;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.evnenix.android.iemoji.Host;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.common.network.TemplateFileLoader;
import com.evnenix.android.iemoji.data.Template;
import com.evnenix.android.iemoji.data.TemplateProtocol;
import com.evnenix.android.iemoji.module.edittemplate.EditActivity;
import com.evnenix.android.iemoji.module.home.MainActivity;
import com.evnenix.android.iemoji.util.PathUtil;
import com.evnenix.android.iemoji.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tapping a feed template while its files download: cancelling, and no network. */
@RunWith(RobolectricTestRunner.class)
public class GifPresenterOpenTemplateTest {

    private ActivityController<MainActivity> home;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        Host.server();
        // the editor's native library (FFmpeg) is loaded on an io thread by IEmojiApp
        Host.waitUntil(() -> PreferenceStore.Companion.getInstance().get("init_font_config", false), 20000);
        // The controller is kept so the rotation test can recreate the same activity.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        list = main.findViewById(R.id.template_list);
        Host.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 20000);
    }

    @After
    public void tearDown() {
        // Clears the io scheduler hook and the error handler set during a test, so the next test
        // runs with plain RxJava.
        RxJavaPlugins.setIoSchedulerHandler(null);
        RxJavaPlugins.setErrorHandler(null);
    }

    @Test
    public void cancellingTheProgressDialogAbortsTheOpeningAndALaterTapOpensIt() {
        // A slow network: the download's io work waits until the dialog has been cancelled.
        CountDownLatch network = Host.holdIo();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // cancel(), not dismiss(), so the dialog's cancel path runs.
        progress.cancel();
        // The main looper is drained so the cancellation takes effect before the network is
        // released.
        shadowOf(Looper.getMainLooper()).idle();
        network.countDown();
        RxJavaPlugins.setIoSchedulerHandler(null);
        Host.idleFor(3000);
        // Nothing has been started 3 s after the released download finished.
        assertNull(shadowOf(main).getNextStartedActivity());

        // A new tap downloads again and opens the editor, which shows the cancel left no state
        // blocking a later open.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 30000);
        assertEquals(EditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDownloadDisposedDuringItsSubtitlesStopsAndAWholeOneLandsInTheTemplateFolder() {
        TemplateProtocol p = new TemplateProtocol();
        p.setTemplateId("t02");
        p.setVideoUrl("https://templates.example/files/t02.mp4");
        p.setSubtitlesUrl("https://templates.example/files/t02.ass");
        Template template = new Template(p);
        File ass = new File(PathUtil.INSTANCE.getTemplatePath("t02.ass"));
        // The network waits until the download is disposed, so the dispose always comes first.
        CountDownLatch network = Host.holdIo();
        // test().cancel() disposes the subscription straight away, while the held io work has not
        // run yet.
        TemplateFileLoader.INSTANCE.downloadTemplate(template).test().cancel();
        network.countDown();
        RxJavaPlugins.setIoSchedulerHandler(null);
        Host.idleFor(3000);
        // The subtitles file is never written once the download has been disposed.
        assertFalse(ass.exists());

        // The same template downloads in full this time, so the .ass file and the mp4 are both
        // written.
        TemplateFileLoader.INSTANCE.downloadTemplate(template).test().awaitDone(20, TimeUnit.SECONDS).assertComplete();
        assertTrue(ass.exists());
        // After the download, the template's video points at t02.mp4 in the template folder, and
        // that file is not empty.
        assertEquals(new File(PathUtil.INSTANCE.getTemplatePath("t02.mp4")), template.getVideo());
        assertTrue(template.getVideo().length() > 0);
    }

    @Test
    public void rotatingWhileATemplateDownloadsStopsItAndClosesItsDialog() {
        List<Throwable> errors = new ArrayList<>();
        // Errors that RxJava cannot deliver go to this list instead of the default handler.
        RxJavaPlugins.setErrorHandler(errors::add);
        CountDownLatch network = Host.holdIo();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The rotation happens while the download is held, and the old screen's dialog closes
        // straight away.
        home.recreate();
        assertFalse(progress.isShowing());
        network.countDown();
        RxJavaPlugins.setIoSchedulerHandler(null);
        Host.idleFor(3000);
        assertEquals(new ArrayList<Throwable>(), errors); // the old screen neither updates nor opens
    }

    @Test
    public void offlineTheTapGivesTheNetworkToast() {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the tap fail before any download starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        String toast = main.getString(R.string.open_internet_error);
        Host.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The latest dialog is not showing after the failure, and no activity is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
