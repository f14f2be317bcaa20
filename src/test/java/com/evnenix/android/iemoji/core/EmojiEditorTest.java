/*
 * Tests EmojiEditor's library set-up and exportTemplate under Robolectric. Each test first waits
 * for the app's own set-up. It then sends RxJava's io and Android main-thread schedulers to
 * trampoline, so the work runs synchronously on the test thread, and it collects the errors that
 * reach the global Rx handler on that thread. @After resets both plugin sets so later tests get
 * the normal schedulers.
 */
package com.evnenix.android.iemoji.core;

import com.evnenix.android.iemoji.Media;
import com.evnenix.android.iemoji.data.Template;
import com.evnenix.android.iemoji.data.TemplateProtocol;
import com.evnenix.android.iemoji.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The editor's library set-up and export start, with its Rx work run in place on the test thread. */
@RunWith(RobolectricTestRunner.class)
public class EmojiEditorTest {

    private final List<Throwable> unhandled = new CopyOnWriteArrayList<>();

    @Before
    public void runInPlace() {
        Media.waitForEditor(); // the app's own first set-up is done
        Thread test = Thread.currentThread();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // Errors raised on other threads are dropped rather than counted.
        RxJavaPlugins.setErrorHandler(e -> {
            if (Thread.currentThread() == test) unhandled.add(e);
        });
    }

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** A run whose extraction fails leaves the flag unset, so the next run extracts the library again. */
    @Test
    public void failedExtractionIsRepeatedNextRun() {
        PreferenceStore store = PreferenceStore.Companion.getInstance();
        File lib = new File(RuntimeEnvironment.getApplication().getFilesDir(), "libiemoji.so");
        // Both the delete and the mkdir must succeed, so the library file from the first set-up
        // has to be present.
        assertTrue(lib.delete() && lib.mkdir()); // a folder in the library's place: extraction fails
        // Clearing the flag makes initConfig try the extraction again.
        store.put("init_font_and_lib", false);
        EmojiEditor.Companion.getInstance().initConfig();
        // The read defaults to true, so false here means the flag was written as false, not merely
        // left absent.
        assertFalse(store.get("init_font_and_lib", true));

        assertTrue(lib.delete());
        // Once the folder is removed, this second run extracts the library and sets the flag.
        EmojiEditor.Companion.getInstance().initConfig();
        assertTrue(store.get("init_font_and_lib", false));
        assertTrue(lib.isFile());
    }

    /** A template whose subtitles were not read yet: nothing is exported, and no error goes unhandled. */
    @Test
    public void exportWithoutSubtitlesLeavesNoUnhandledError() throws Exception {
        TemplateProtocol protocol = new TemplateProtocol();
        protocol.setTemplateId("t1");
        // The protocol carries only an id, so the template has no parsed subtitles.
        Template template = new Template(protocol);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        template.setVideo(new File(dir, "t1.mp4"));
        template.setAssFile(new File(dir, "t1.ass"));
        // Both files exist but are empty.
        assertTrue(template.getVideo().createNewFile() && template.getAssFile().createNewFile());

        File out = new File(dir, "t1.gif");
        EmojiEditor.Companion.getInstance().exportTemplate(template, out.getPath(), false, null);
        // The trampoline schedulers make the export finish within the call, so both checks can run
        // right away.
        assertEquals(List.of(), unhandled);
        assertFalse(out.exists());
    }
}
