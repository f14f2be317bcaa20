/*
 * Tests the library screen, with a my-templates page and a works page, reached from the home
 * screen. Templates are seeded through CustomTemplateRepository, with their files made by the
 * ffmpeg command line and their subtitles encrypted by the app's FFmpeg. Works are seeded as GIFs
 * through WorkInfoRepository. Because the database and repository singletons are static,
 * forgetRepositories clears them in setUp and again before each library opening. The tests check
 * listing order, opening, long-click selection, deletion, back handling, date labels drawn by the
 * works decoration, and that reloads are safe while io work is held or the activity is gone.
 */
package com.evnenix.android.iemoji.module.library;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.evnenix.android.iemoji.Host;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.common.network.TemplateRepository;
import com.evnenix.android.iemoji.common.network.WorkCache;
import com.evnenix.android.iemoji.common.repository.CustomTemplateRepository;
import com.evnenix.android.iemoji.common.repository.WorkInfoRepository;
import com.evnenix.android.iemoji.core.FFmpeg;
import com.evnenix.android.iemoji.data.Template;
import com.evnenix.android.iemoji.data.TemplateProtocol;
import com.evnenix.android.iemoji.data.WorkInfo;
import com.evnenix.android.iemoji.database.TemplateDatabase;
import com.evnenix.android.iemoji.database.WorkDataBase;
import com.evnenix.android.iemoji.module.edittemplate.EditActivity;
import com.evnenix.android.iemoji.module.home.MainActivity;
import com.evnenix.android.iemoji.module.library.customtemplate.MyTemplateFragment;
import com.evnenix.android.iemoji.module.library.work.WorkAdapter;
import com.evnenix.android.iemoji.module.library.work.WorkDateDecoration;
import com.evnenix.android.iemoji.module.library.work.WorkFragment;
import com.evnenix.android.iemoji.module.preview.EditSuccessActivity;
import com.evnenix.android.iemoji.util.PathUtil;
import com.evnenix.android.iemoji.widget.DeleteConfirmDialog;
import com.evnenix.android.iemoji.widget.MediaTypeBottomSheet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library: my templates and my works, seeded through the app's own repositories. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Glide decodes the GIFs into real bitmaps
public class LibraryActivityTest {
    /**
     * Holds the work GIFs and plain subtitle copies; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Host.server();
        forgetRepositories();
    }

    @After
    public void tearDown() {
        // Undoes any error handler or io scheduler hook a test installed, including when an
        // assertion failed midway.
        RxJavaPlugins.reset();
    }

    /**
     * The app's database and repository singletons outlive a test's application: drop them so the
     * test opens its own databases, and so the library reads what was stored from the databases.
     */
    private static void forgetRepositories() throws Exception {
        // Each listed class must have a static field named "instance", or getDeclaredField throws
        // and setUp fails.
        for (Class<?> c : new Class<?>[]{TemplateDatabase.class, WorkDataBase.class,
                CustomTemplateRepository.class, WorkInfoRepository.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // The target is null because the field is static; the next getInstance call builds a
            // new object.
            f.set(null, null);
        }
    }

    @Test
    public void homeButtonOpensTemplatesWhichOpenInTheEditor() throws Exception {
        addTemplate("mine1", "Mine");
        LibraryActivity library = openFromHome();
        RecyclerView grid = list(library, MyTemplateFragment.class);
        Host.waitUntil(() -> grid.getChildCount() == 1, 10000);
        // The my-templates grid lays its cells out in two columns.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        View cell = grid.getChildAt(0);
        assertEquals("Mine", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        // tap sends real touch events through the window rather than calling performClick, so the
        // cell's own touch handling decides what opens.
        tap(cell.findViewById(R.id.title));
        Intent next = waitForStart(library);
        assertEquals(EditActivity.class.getName(), next.getComponent().getClassName());
        // The editor receives the template as a Serializable extra under "template", with its
        // subtitle content already filled in.
        Template opened = (Template) next.getSerializableExtra("template");
        assertEquals("mine1", opened.getTemplateId());
        assertNotNull(opened.getSubtitlesContent());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, next).setup().get();
        // The template was seeded with placeholders "Hello%World", and the editor shows 2 as its
        // total.
        assertEquals("2", ((TextView) edit.findViewById(R.id.total_word)).getText().toString());
    }

    @Test
    public void deletingSelectedTemplatesRemovesTheirRowsAndFiles() throws Exception {
        addTemplate("keep", "Keep");
        addTemplate("gone", "Gone");
        LibraryActivity library = openFromHome();
        RecyclerView grid = list(library, MyTemplateFragment.class);
        Host.waitUntil(() -> grid.getChildCount() == 2, 10000);
        View deleteIcon = page(library, MyTemplateFragment.class).findViewById(R.id.delete_icon);
        // The delete icon stays hidden until a long click selects something.
        assertEquals(View.GONE, deleteIcon.getVisibility());
        // "Gone" was added after "Keep", so it appears in the first cell.
        View gone = grid.getChildAt(0); // newest first
        assertEquals("Gone", ((TextView) gone.findViewById(R.id.title)).getText().toString());
        gone.performLongClick();
        assertEquals(View.VISIBLE, deleteIcon.getVisibility());
        deleteIcon.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof DeleteConfirmDialog);
        confirm.findViewById(R.id.confirm).performClick();
        // Deletion runs asynchronously, so the test waits for the .ass file to go and then checks
        // the other three files synchronously.
        Host.waitUntil(() -> !new File(PathUtil.INSTANCE.getTemplatePath("gone.ass")).exists(), 10000);
        for (String f : new String[]{"gone.mp4", "gone_image.png", "gone_preview.gif"})
            assertFalse(f, new File(PathUtil.INSTANCE.getTemplatePath(f)).exists());
        assertTrue(new File(PathUtil.INSTANCE.getTemplatePath("keep.ass")).exists());
        Host.waitUntil(() -> grid.getChildCount() == 1, 5000);
        assertEquals(View.GONE, deleteIcon.getVisibility());
        // The query is subscribed on the io scheduler and blocked on, so it does not run on the
        // test thread.
        Template[] rows = TemplateDatabase.Companion.getInstance(library).templateDao().getAll()
                .subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(1, rows.length);
        assertEquals("keep", rows[0].getTemplateId());
    }

    @Test
    public void worksAreListedNewestFirstAndOpenOnTheResultScreen() throws Exception {
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        String old = addWork("old", System.currentTimeMillis() - 3 * day);
        String recent = addWork("recent", System.currentTimeMillis());
        // The "lost" row stays in the database but its GIF file is deleted, and the list leaves it
        // out, so only two rows appear.
        assertTrue(new File(addWork("lost", System.currentTimeMillis() - day)).delete()); // not listed
        LibraryActivity library = openFromHome();
        showWorks(library);
        RecyclerView works = list(library, WorkFragment.class);
        Host.waitUntil(() -> works.getChildCount() == 2, 10000);
        WorkAdapter adapter = (WorkAdapter) works.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // Newest first: the recent work, with the current time, comes before the one from three
        // days ago.
        assertEquals(recent, adapter.getWorks().get(0).getGifUrl());
        assertEquals(old, adapter.getWorks().get(1).getGifUrl());
        assertTrue(works.getItemDecorationAt(0) instanceof WorkDateDecoration);
        ImageView gif = works.getChildAt(0).findViewById(R.id.gifview);
        // Waiting for a running GifDrawable shows that Glide decoded and started the animation;
        // this needs the native graphics mode set on the class.
        Host.waitUntil(() -> gif.getDrawable() instanceof GifDrawable
                && ((GifDrawable) gif.getDrawable()).isRunning(), 10000);
        Host.draw(library); // runs the pager's scroll and draws the dated timeline

        tap(works.getChildAt(0).findViewById(R.id.gifview));
        Intent next = waitForStart(library);
        assertEquals(EditSuccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(recent, next.getStringExtra("tmp_gif_url"));
        EditSuccessActivity result = Robolectric.buildActivity(EditSuccessActivity.class, next).setup().get();
        // When the result screen is opened from the library, both its finish button and its
        // continue-editing button are hidden.
        assertEquals(View.GONE, result.findViewById(R.id.finish).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.back_continue_edit).getVisibility());
    }

    @Test
    public void deletingASelectedWorkRemovesItsRow() throws Exception {
        // kept is one second older, so gone is the first row and the one selected below.
        String kept = addWork("kept", System.currentTimeMillis() - 1000);
        String gone = addWork("gone", System.currentTimeMillis());
        LibraryActivity library = openFromHome();
        showWorks(library);
        RecyclerView works = list(library, WorkFragment.class);
        Host.waitUntil(() -> works.getChildCount() == 2, 10000);
        works.getChildAt(0).performLongClick();
        View deleteIcon = page(library, WorkFragment.class).findViewById(R.id.delete_icon);
        assertEquals(View.VISIBLE, deleteIcon.getVisibility());
        deleteIcon.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog shows the work-specific text, not the template one.
        assertEquals(library.getString(R.string.confirm_delete_work),
                ((TextView) confirm.findViewById(R.id.confirm_text)).getText().toString());
        confirm.findViewById(R.id.confirm).performClick();
        Host.waitUntil(() -> !new File(gone).exists(), 10000);
        Host.waitUntil(() -> works.getChildCount() == 1, 5000);
        assertEquals(kept, ((WorkAdapter) works.getAdapter()).getWorks().get(0).getGifUrl());
        WorkInfo[] rows = WorkDataBase.Companion.getInstance(library).workDao().getAll()
                .subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(1, rows.length);
        assertEquals(kept, rows[0].getGifUrl());
    }

    @Test
    public void aWorkWithoutGifAndATemplateWithoutIdAreStoredAndTemplatesStillLoad() {
        // A work with a null GIF and a template built from a null protocol must both save without
        // error. getTemplates then still loads, returning exactly that one row from the fresh
        // database.
        new WorkCache().addWork(new WorkInfo("w", null, null, "w", 1L)).blockingAwait();
        new TemplateRepository().saveTemplate(new Template(null)).blockingAwait();
        assertEquals(1, new TemplateRepository().getTemplates().blockingGet().length);
    }

    @Test
    public void backClearsEachSelectionBeforeClosing() throws Exception {
        addTemplate("t", "T");
        addWork("w", System.currentTimeMillis());
        LibraryActivity library = openFromHome();
        RecyclerView grid = list(library, MyTemplateFragment.class);
        RecyclerView works = list(library, WorkFragment.class);
        Host.waitUntil(() -> grid.getChildCount() == 1 && works.getChildCount() == 1, 10000);
        grid.getChildAt(0).performLongClick();
        works.getChildAt(0).performLongClick();
        // The first back clears only the works selection, leaving the template selection and its
        // delete icon in place.
        library.onBackPressed();
        assertFalse(library.isFinishing());
        assertEquals(View.GONE, page(library, WorkFragment.class).findViewById(R.id.delete_icon).getVisibility());
        assertEquals(View.VISIBLE, page(library, MyTemplateFragment.class).findViewById(R.id.delete_icon).getVisibility());
        // The second back clears the template selection; the activity finishes only on the third
        // back, when nothing is selected.
        library.onBackPressed();
        assertFalse(library.isFinishing());
        assertEquals(View.GONE, page(library, MyTemplateFragment.class).findViewById(R.id.delete_icon).getVisibility());
        // With nothing selected a tap opens again.
        tap(grid.getChildAt(0).findViewById(R.id.myTemplate));
        assertEquals(EditActivity.class.getName(), waitForStart(library).getComponent().getClassName());
        library.onBackPressed();
        assertTrue(library.isFinishing());
    }

    @Test
    public void emptyPagesShowTheirTextAndTheAddButtonOpensTheMediaSheet() throws Exception {
        LibraryActivity library = openFromHome();
        View templates = page(library, MyTemplateFragment.class);
        View works = page(library, WorkFragment.class);
        // Both pages start empty, so each shows its empty view with its own top and bottom texts.
        Host.waitUntil(() -> templates.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE
                && works.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE, 10000);
        assertEquals(library.getString(R.string.have_no_template), text(templates, R.id.template_empty_text_top));
        assertEquals(library.getString(R.string.try_make_template), text(templates, R.id.template_empty_text_bottom));
        assertEquals(library.getString(R.string.have_no_work), text(works, R.id.template_empty_text_top));
        assertEquals(library.getString(R.string.try_make_work), text(works, R.id.template_empty_text_bottom));

        library.findViewById(R.id.choose_template).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MediaTypeBottomSheet);
    }

    @Test
    public void workRowsShowTheirOwnDateAndSelectionWhenRowsChange() throws Exception {
        long day = 24L * 3600 * 1000;
        addWork("old", System.currentTimeMillis() - 3 * day);
        addWork("recent", System.currentTimeMillis());
        LibraryActivity library = openFromHome();
        showWorks(library);
        RecyclerView works = list(library, WorkFragment.class);
        Host.waitUntil(() -> works.getChildCount() == 2, 10000);
        // The labels are collected from the decoration's drawText calls, in row order.
        assertEquals(Arrays.asList("\u4eca\u5929", "3\u5929\u524d"), drawnTexts(works)); // today, 3 days ago

        // A row's holder bound again, as scrolling reuses it, shows that row's own selection.
        WorkAdapter adapter = (WorkAdapter) works.getAdapter();
        // The holder at position 0 (the recent work) is selected by this long click.
        WorkAdapter.WorkViewHolder holder = (WorkAdapter.WorkViewHolder) works.findViewHolderForAdapterPosition(0);
        holder.itemView.performLongClick();
        // Rebinding the same holder to unselected position 1 must clear the selection background,
        // and binding it back to 0 must restore it.
        adapter.onBindViewHolder(holder, 1);
        assertNull(holder.itemView.getBackground());
        adapter.onBindViewHolder(holder, 0);
        assertNotNull(holder.itemView.getBackground());

        // Deleting the newest work moves the old one up: it keeps its own date.
        page(library, WorkFragment.class).findViewById(R.id.delete_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Host.waitUntil(() -> works.getChildCount() == 1, 10000);
        // The remaining row moves to position 0 yet is still labelled three days ago, not today.
        assertEquals(Arrays.asList("3\u5929\u524d"), drawnTexts(works));
    }

    @Test
    public void resumingWhileTheListsShowRowsKeepsThemScrollableUntilTheyReload() throws Exception {
        // Ten templates and ten works; each work is one second older than the previous one.
        for (int i = 0; i < 10; i++) {
            addTemplate("t" + i, "T" + i);
            addWork("w" + i, System.currentTimeMillis() - i * 1000);
        }
        ActivityController<LibraryActivity> library = libraryFromHome();
        RecyclerView grid = list(library.get(), MyTemplateFragment.class);
        RecyclerView works = list(library.get(), WorkFragment.class);
        Host.waitUntil(() -> grid.getChildCount() > 0 && works.getChildCount() > 0, 10000);
        // With io held, pause and resume start reloads on both pages that cannot finish yet. The
        // far scrolls then run while the lists still hold their old rows, and after release both
        // lists must show all ten rows.
        CountDownLatch io = Host.holdIo();
        library.pause().resume(); // both pages reload
        // 100,000 pixels is far past the end of either list.
        grid.scrollBy(0, 100000);
        works.scrollBy(0, 100000);
        io.countDown();
        RxJavaPlugins.setIoSchedulerHandler(null);
        Host.waitUntil(() -> grid.getAdapter().getItemCount() == 10 && grid.getChildCount() > 0
                && works.getAdapter().getItemCount() == 10 && works.getChildCount() > 0, 10000);
    }

    @Test
    public void leavingTheLibraryWhileItsListsLoadStopsTheLoads() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        CountDownLatch io = Host.holdIo();
        // The whole lifecycle ends before the held io work is released, so the loads finish after
        // the pages are gone.
        libraryFromHome().pause().stop().destroy();
        io.countDown();
        RxJavaPlugins.setIoSchedulerHandler(null);
        Host.idleFor(2000);
        assertEquals(new ArrayList<Throwable>(), errors);
    }

    @Test
    public void aRecreatedLibraryStillClearsASelectionOnBack() throws Exception {
        addWork("w", System.currentTimeMillis());
        ActivityController<LibraryActivity> controller = libraryFromHome();
        controller.recreate(); // a rotation
        LibraryActivity library = controller.get();
        // After recreation the fragments are new, so the list is looked up from the recreated
        // activity.
        RecyclerView works = list(library, WorkFragment.class);
        Host.waitUntil(() -> works.getChildCount() == 1, 10000);
        works.getChildAt(0).performLongClick();
        library.onBackPressed();
        assertFalse(library.isFinishing());
        assertEquals(View.GONE, page(library, WorkFragment.class).findViewById(R.id.delete_icon).getVisibility());
    }

    /** The texts the list's draw writes: the works timeline's date labels. */
    private static List<String> drawnTexts(RecyclerView list) {
        // The anonymous Canvas records every drawText call instead of drawing it. createBitmap
        // rejects a zero width or height, so the list must already be laid out.
        List<String> texts = new ArrayList<>();
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger's tap on the view, sent to the window at its place on screen. */
    private static void tap(View target) {
        // The touch point is the view's centre in screen coordinates; for example, a 100×40 view
        // at (10, 200) is tapped at (60, 220).
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        View window = target.getRootView();
        long now = SystemClock.uptimeMillis();
        // Down and up are at the same point, 50 ms apart, with no meta state, so they read as a
        // tap rather than a long press or a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void showWorks(LibraryActivity library) {
        ((TabLayout) library.findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the pager's scroll
    }

    private static Intent waitForStart(LibraryActivity library) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is kept from the poll that finds it;
        // the one-element array lets the lambda store it.
        Host.waitUntil(() -> (next[0] = shadowOf(library).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    private LibraryActivity openFromHome() throws Exception {
        return libraryFromHome().get();
    }

    private ActivityController<LibraryActivity> libraryFromHome() throws Exception {
        // Seeding calls getInstance and so rebuilds the singletons; clearing them again here makes
        // the library open with new ones.
        forgetRepositories();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.open_custom_template).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LibraryActivity.class, intent).setup();
    }

    private static View page(LibraryActivity library, Class<? extends Fragment> page) {
        // Returns the view of the first attached fragment of the given class, and fails the test
        // if there is none.
        for (Fragment f : library.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + page);
    }

    private static RecyclerView list(LibraryActivity library, Class<? extends Fragment> page) {
        return page(library, page).findViewById(R.id.recyclerview);
    }

    private static void ffmpeg(String... args) throws Exception {
        // Four fixed arguments come before the caller's; for example, three args give a
        // seven-element command.
        String[] cmd = new String[args.length + 4];
        System.arraycopy(new String[]{"ffmpeg", "-y", "-loglevel", "error"}, 0, cmd, 0, 4);
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Runs the ffmpeg found on the machine's path, discards its output and requires exit code
        // 0.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
    }

    /** A template as the result screen stores one: video, image and encrypted subtitles in the template folder. */
    private Template addTemplate(String id, String title) throws Exception {
        File video = new File(PathUtil.INSTANCE.getTemplatePath(id + ".mp4"));
        File image = new File(PathUtil.INSTANCE.getTemplatePath(id + "_image.png"));
        File ass = new File(PathUtil.INSTANCE.getTemplatePath(id + ".ass"));
        File preview = new File(PathUtil.INSTANCE.getTemplatePath(id + "_preview.gif"));
        // Makes a 2-second, 160×120, 10 fps test-pattern video, then takes its first frame as the
        // image and converts it to the preview GIF.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2", "-pix_fmt", "yuv420p", video.getPath());
        ffmpeg("-i", video.getPath(), "-frames:v", "1", image.getPath());
        ffmpeg("-i", video.getPath(), preview.getPath());
        File plain = tmp.newFile(id + ".ass");
        // The plain subtitles are copied from the served data folder into the temporary folder and
        // encrypted from there.
        Files.copy(new File("target/server/data/files/t01.ass.txt").toPath(), plain.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Encryption is retried until it runs without UnsatisfiedLinkError (the native code
        // failing to link), for up to 20 seconds.
        Host.waitUntil(() -> {
            try {
                FFmpeg.Companion.getInstance().encryptFile(plain.getPath(), ass.getPath());
                return true;
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }, 20000);
        TemplateProtocol protocol = new TemplateProtocol();
        protocol.setTemplateId(id);
        protocol.setTitle(title);
        protocol.setPlaceHolders("Hello%World");
        Template t = new Template(protocol);
        t.setVideo(video);
        t.setAssFile(ass);
        t.setLocalImage(image);
        t.setLocalGif(preview);
        AtomicBoolean done = new AtomicBoolean();
        // The add is asynchronous; the test waits for completion so the row exists before the
        // library opens.
        CustomTemplateRepository.Companion.getInstance().addTemplate(t).subscribe(() -> done.set(true));
        Host.waitUntil(done::get, 10000);
        return t;
    }

    /** A saved GIF recorded as the result screen records one; returns its path. */
    private String addWork(String name, long updateTime) throws Exception {
        File gif = new File(tmp.getRoot(), name + ".gif");
        // A 1-second, 5 fps, 160×120 test-pattern GIF.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=5", "-t", "1", gif.getPath());
        AtomicBoolean done = new AtomicBoolean();
        WorkInfoRepository.Companion.getInstance()
                .addWork(new WorkInfo(name, null, gif.getPath(), name, updateTime)).subscribe(() -> done.set(true));
        Host.waitUntil(done::get, 10000);
        return gif.getPath();
    }
}
