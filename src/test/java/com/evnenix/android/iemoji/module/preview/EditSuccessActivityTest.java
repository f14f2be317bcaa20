/*
 * Builds the result screen directly from the extras each caller puts, and checks its effects on
 * disk, in Room and in the started Intents. Real GIF, MP4 and PNG files come from an ffmpeg
 * process on the host, and every test waits in setUp until the app has finished its native
 * start-up. Saving copies the temporary GIF into Pictures and records a work, sharing goes through
 * the app's FileProvider, tapping opens GifPreviewActivity, and a new template is stored under a
 * user-given name. Button text turning the disabled colour is the signal that an asynchronous save
 * or add has finished.
 */
package com.evnenix.android.iemoji.module.preview;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.evnenix.android.iemoji.Host;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.core.FFmpeg;
import com.evnenix.android.iemoji.data.Template;
import com.evnenix.android.iemoji.data.TemplateProtocol;
import com.evnenix.android.iemoji.data.subtitle.ScriptInfo;
import com.evnenix.android.iemoji.data.subtitle.SubtitleEvents;
import com.evnenix.android.iemoji.data.subtitle.SubtitleStyles;
import com.evnenix.android.iemoji.data.subtitle.SubtitlesContent;
import com.evnenix.android.iemoji.database.TemplateDatabase;
import com.evnenix.android.iemoji.database.WorkDataBase;
import com.evnenix.android.iemoji.module.library.LibraryActivity;
import com.evnenix.android.iemoji.util.PathUtil;
import com.evnenix.android.iemoji.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The result screen, started with the extras EditActivity, NewTemplateActivity and MyWorkPresenter put. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditSuccessActivityTest {

    /**
     * Read again in each test, for strings, permissions, broadcasts and databases.
     */
    private Application app;

    @Before
    public void setUp() {
        // Host.server() runs before the application is first used in the test.
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // the editor's native library (FFmpeg) is loaded on an io thread by IEmojiApp
        Host.waitUntil(() -> PreferenceStore.Companion.getInstance().get("init_font_config", false), 20000);
    }

    /** A real GIF made by ffmpeg at path. */
    private static File gif(String path) throws Exception {
        // Returns the path as a File whether or not ffmpeg has run yet. The caller uses it only
        // after run has asserted a zero exit code.
        File file = new File(path);
        // The template and picture directories may not exist yet, and ffmpeg does not create them.
        file.getParentFile().mkdirs();
        // The lavfi testsrc source gives 1 s of 160x120 video at 10 fps. The .gif extension picks
        // the output format, and -y overwrites files left by earlier runs.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1", file.getPath());
        return file;
    }

    private static void run(String... cmd) throws Exception {
        // Requires ffmpeg on the PATH. All output goes to one log file, which each call truncates,
        // so only the last command's messages remain.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/ffmpeg-test.log")).start();
        // Blocks until the process exits and fails the test on any non-zero exit code.
        assertEquals(0, p.waitFor());
    }

    /** What EditActivity.navigateToSuccess puts for a fresh export. */
    private static Intent fromEditor(File gif, String title, String hash) {
        // The template id is the title plus "-id", matching the "<id>_tmp.gif" names the tests
        // give the temporary GIFs.
        TemplateProtocol protocol = new TemplateProtocol();
        protocol.setTemplateId(title + "-id");
        protocol.setTitle(title);
        protocol.setImageUrl("https://static.example/" + title + ".png");
        // has_saved false and is_temporary true mark a GIF that has not been saved yet. The hash
        // later becomes part of the saved file name.
        return new Intent(RuntimeEnvironment.getApplication(), EditSuccessActivity.class)
                .putExtra("tmp_gif_url", gif.getPath())
                .putExtra("template", new Template(protocol))
                .putExtra("hash", hash)
                .putExtra("has_saved", false)
                .putExtra("is_temporary", true)
                .putExtra("show_finish", false);
    }

    private static int countRows(android.arch.persistence.room.RoomDatabase db, String sql, String arg) {
        // Runs raw SQL with one bound argument and returns the row count. The cursor closes even
        // when an assertion fails.
        try (Cursor c = db.getOpenHelper().getReadableDatabase().query(sql, new Object[]{arg})) {
            return c.getCount();
        }
    }

    private static int disabled(Activity activity) {
        // The greyed text colour, compared against button text to tell whether an action is still
        // available.
        return activity.getResources().getColor(R.color.circle_disable);
    }

    @Test
    public void saveCopiesTheGifToPicturesRecordsOneWorkAndGreysTheButton() throws Exception {
        // Only write permission is granted, which is enough for the save to go ahead without a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File tmp = gif(PathUtil.INSTANCE.getTemplatePath("cat-id_tmp.gif"));
        EditSuccessActivity activity = Robolectric.buildActivity(EditSuccessActivity.class,
                fromEditor(tmp, "cat", "ab12")).setup().get();
        TextView tvSave = activity.findViewById(R.id.tv_save);
        // Before any save, the button text is not grey.
        assertTrue(tvSave.getCurrentTextColor() != disabled(activity));

        activity.findViewById(R.id.btn_save).performClick();
        // Greying marks the end of the asynchronous copy, so the file checks below run only after
        // it.
        Host.waitUntil(() -> tvSave.getCurrentTextColor() == disabled(activity), 10000);
        // The saved name is title, "-", hash and ".gif", here "cat" and "ab12" giving
        // cat-ab12.gif. The content is a byte-for-byte copy.
        File saved = new File(PathUtil.INSTANCE.getPicturePath("cat-ab12.gif"));
        assertArrayEquals(Files.readAllBytes(tmp.toPath()), Files.readAllBytes(saved.toPath()));
        // The toast is the success string with the absolute path appended directly.
        assertEquals(app.getString(R.string.save_success) + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // A media scanner broadcast for the new file must have been sent. get() throws if none
        // was.
        Intent scan = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(Uri.fromFile(saved), scan.getData());
        WorkDataBase works = WorkDataBase.Companion.getInstance(app);
        // The works row is awaited separately, because its insert may finish after the button has
        // greyed.
        Host.waitUntil(() -> countRows(works, "SELECT * FROM works WHERE gif_url = ?", saved.getAbsolutePath()) == 1, 10000);

        // a second save copies nothing and says so
        assertTrue(saved.delete());
        activity.findViewById(R.id.btn_save).performClick();
        // A second click only shows the already-saved toast, and it neither rewrites the file nor
        // inserts a second row.
        Host.waitUntil(() -> app.getString(R.string.you_have_saved).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(saved.exists());
        assertEquals(1, countRows(works, "SELECT * FROM works WHERE gif_url = ?", saved.getAbsolutePath()));
    }

    @Test
    public void withoutStoragePermissionSaveIsRefusedAndWritesNothing() throws Exception {
        File tmp = gif(PathUtil.INSTANCE.getTemplatePath("dog-id_tmp.gif"));
        EditSuccessActivity activity = Robolectric.buildActivity(EditSuccessActivity.class,
                fromEditor(tmp, "dog", "cd34")).setup().get();
        // Without the permission, the click starts the system request instead of saving.
        activity.findViewById(R.id.btn_save).performClick();

        // the user denies the system's permission request
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric reports a permission result through the request Intent's names and results
        // extras. Here the one requested permission comes back denied.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        Host.waitUntil(() -> app.getString(R.string.request_permission_fail).equals(ShadowToast.getTextOfLatestToast()), 5000);
        File saved = new File(PathUtil.INSTANCE.getPicturePath("dog-cd34.gif"));
        // A refused save leaves no file, no works row and an enabled button, so the user can try
        // again.
        assertFalse(saved.exists());
        assertEquals(0, countRows(WorkDataBase.Companion.getInstance(app), "SELECT * FROM works WHERE gif_url = ?", saved.getAbsolutePath()));
        assertTrue(((TextView) activity.findViewById(R.id.tv_save)).getCurrentTextColor() != disabled(activity));
    }

    @Test
    public void aWorkFromTheLibrarySharesItsGifThroughTheFileProvider() throws Exception {
        // The work sits in external Pictures under the title-hash name that a save would give it.
        File work = gif(new File(Environment.getExternalStorageDirectory(), "Pictures/owl-ef56.gif").getPath());
        // what MyWorkPresenter.onGifClick puts
        Intent intent = new Intent(app, EditSuccessActivity.class)
                .putExtra("tmp_gif_url", work.getPath())
                .putExtra("is_temporary", false)
                .putExtra("has_saved", true)
                .putExtra("show_finish", false)
                .putExtra("show_continue_edit", false);
        EditSuccessActivity activity = Robolectric.buildActivity(EditSuccessActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_share).performClick();

        // Sharing starts a chooser that wraps one ACTION_SEND of image/gif.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        // The stream is a content Uri under the app's FileProvider authority and not a file Uri.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.evnenix.android.iemoji.fileProvider", uri.getAuthority());
        // Querying the Uri through the content resolver returns the work's name and size, which
        // shows it resolves to that same file.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(work.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(work.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void theGifPlaysAndATapOpensTheFullScreenPreviewWhichATapCloses() throws Exception {
        File tmp = gif(PathUtil.INSTANCE.getTemplatePath("fox-id_tmp.gif"));
        EditSuccessActivity activity = Robolectric.buildActivity(EditSuccessActivity.class,
                fromEditor(tmp, "fox", "gh78")).setup().get();
        ImageView gifView = activity.findViewById(R.id.gif_show_view);
        // Glide loads the GIF in the background, so the GifDrawable is awaited before the clock is
        // moved on.
        Host.waitUntil(() -> gifView.getDrawable() instanceof GifDrawable, 10000);
        // the window is shown (native graphics) once the paused looper's clock moves to its first layout
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Once the window has been laid out, the animation is running.
        assertTrue(((GifDrawable) gifView.getDrawable()).isRunning());

        gifView.performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview gets the same path the result screen was given.
        assertEquals(tmp.getPath(), preview.getStringExtra("gif_url"));

        GifPreviewActivity full = Robolectric.buildActivity(GifPreviewActivity.class, preview).setup().get();
        ImageView fullView = full.findViewById(R.id.gifView);
        Host.waitUntil(() -> fullView.getDrawable() instanceof GifDrawable, 10000);
        fullView.performClick();
        // A tap on the full-screen GIF finishes the preview.
        assertTrue(full.isFinishing());
    }

    @Test
    public void aNewTemplateIsAddedUnderTheGivenNameAndFinishOpensTheLibrary() throws Exception {
        // what NewTemplatePresenter.buildTemplate and NewTemplateActivity.onTemplateExported make
        String id = "tpl_" + System.currentTimeMillis();
        // A time-based id keeps this run's files and rows apart from those of earlier runs. The
        // temporary GIF is named after it, as the export names it.
        File tmpGif = gif(PathUtil.INSTANCE.getTemplatePath(id + "_tmp.gif"));
        File video = new File(app.getCacheDir(), "cut.mp4");
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1",
                "-pix_fmt", "yuv420p", video.getPath());
        File image = new File(PathUtil.INSTANCE.getTemplatePath(id + "_image.png"));
        // -frames:v 1 writes a single frame as the template's PNG image.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", image.getPath());
        TemplateProtocol protocol = new TemplateProtocol();
        protocol.setTemplateId(id);
        protocol.setTitle(id);
        protocol.setPlaceHolders("hello");
        // The script size matches the 160x120 video. One style is added first, so the sentence
        // from 0 to 1 s can take styles.get(0).
        SubtitlesContent content = new SubtitlesContent(new ScriptInfo(160, 120), new SubtitleStyles(), new SubtitleEvents());
        content.addStyle(new SubtitleStyles.Style());
        content.addSentence(0, "0:00:00.00", "0:00:01.00", content.getStyles().get(0), "hello");
        Template template = new Template(protocol);
        template.setVideo(video);
        template.setLocalImage(image);
        template.setSubtitlesContent(content);
        // is_new_template true makes the screen offer the add button used below.
        Intent intent = new Intent(app, EditSuccessActivity.class)
                .putExtra("tmp_gif_url", tmpGif.getPath())
                .putExtra("template", template)
                .putExtra("is_new_template", true);
        EditSuccessActivity activity = Robolectric.buildActivity(EditSuccessActivity.class, intent).setup().get();

        activity.findViewById(R.id.btn_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit_text);
        // A name of only spaces counts as empty: the dialog stays open and asks for a title.
        name.setText("   ");
        dialog.findViewById(R.id.save).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.please_input_template_title), ShadowToast.getTextOfLatestToast());

        name.setText("my cat");
        // A real name closes the dialog at once, while the add itself finishes later.
        dialog.findViewById(R.id.save).performClick();
        assertFalse(dialog.isShowing());
        TextView tvAdd = activity.findViewById(R.id.tv_add);
        // Greying of the add text marks the end of the copy and database insert, which can take up
        // to 20 s.
        Host.waitUntil(() -> tvAdd.getCurrentTextColor() == disabled(activity), 20000);
        assertEquals(app.getString(R.string.save_template_success), ShadowToast.getTextOfLatestToast());

        TemplateDatabase db = TemplateDatabase.Companion.getInstance(app);
        String newId;
        try (Cursor c = db.getOpenHelper().getReadableDatabase().query(
                "SELECT template_id, local_gif, video, local_image, assFile FROM template WHERE title = ?", new Object[]{"my cat"})) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            newId = c.getString(0);
            // The stored id is built from the given name and an underscore, not from the id the
            // template arrived with.
            assertTrue(newId.startsWith("my cat_"));
            for (int i = 1; i <= 4; i++) {
                File f = new File(c.getString(i));
                // The GIF, video, image and subtitle file all exist and are named after the new
                // id.
                assertTrue(f.getPath(), f.exists() && f.getName().startsWith(newId));
            }
            // The GIF and video are byte-for-byte copies of their sources.
            assertArrayEquals(Files.readAllBytes(tmpGif.toPath()), Files.readAllBytes(new File(c.getString(1)).toPath()));
            assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(c.getString(2)).toPath()));
            String ass = c.getString(4);
            // The subtitle file's bytes differ from the plain template string, yet decryptFile
            // turns them back into exactly that string.
            assertFalse(Arrays.equals(content.generateTemplateString().getBytes("UTF-8"), Files.readAllBytes(new File(ass).toPath())));
            assertEquals(content.generateTemplateString(), FFmpeg.Companion.getInstance().decryptFile(ass));
        }

        activity.findViewById(R.id.finish).performClick();
        // Finish opens the library and closes this screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
