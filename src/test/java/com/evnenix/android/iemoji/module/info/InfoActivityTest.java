package com.evnenix.android.iemoji.module.info;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evnenix.android.iemoji.Host;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.module.home.MainActivity;

import com.evnenix.android.iemoji.util.PreferenceStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * PreferenceStore outlives this test's files folder: lets the editor's library load, then
     * forgets it so the next test's app extracts it into its own folder.
     */
    public static void forgetEditor() {
        Host.waitUntil(() -> PreferenceStore.Companion.getInstance().get("init_font_config", false), 20000);
        PreferenceStore.Companion.getInstance().put("init_font_and_lib", false);
        PreferenceStore.Companion.getInstance().put("init_font_config", false);
    }

    @After
    public void tearDown() {
        forgetEditor();
    }

    public static MainActivity home() {
        Host.server();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the info screen from the home screen's info icon, as the app does. */
    public static InfoActivity openInfo(MainActivity main) {
        main.findViewById(R.id.info_image).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
    }

    /** Presses an about entry and returns the page it shows, once its view exists. */
    private static Fragment open(InfoActivity info, int entry, String tag) {
        fragment(info, "about").getView().findViewById(entry).performClick();
        Host.waitUntil(() -> fragment(info, tag) != null && fragment(info, tag).getView() != null, 5000);
        return fragment(info, tag);
    }

    private static Fragment fragment(InfoActivity info, String tag) {
        return info.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static RecyclerView questions(Fragment qa, int count) {
        RecyclerView list = qa.getView().findViewById(R.id.questions);
        Host.waitUntil(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count, 10000);
        return list;
    }

    @Test
    public void faqListsTheServedQuestionsNumberedAndBackReturnsToAboutThenCloses() {
        InfoActivity info = openInfo(home());
        assertEquals("v2.1.6", text(fragment(info, "about").getView(), R.id.version_text));
        Fragment qa = open(info, R.id.common_question, "QA");
        RecyclerView list = questions(qa, 4);
        View last = list.getChildAt(3);
        assertEquals("Q4", text(last, R.id.question_number));
        assertEquals("Why is the template list empty?", text(last, R.id.question));
        assertEquals("Templates need a network connection the first time. Pull down to retry.", text(last, R.id.answer));

        info.onBackPressed();
        Host.waitUntil(() -> qa.isHidden(), 5000);
        assertFalse(fragment(info, "about").isHidden());
        assertFalse(info.isFinishing());
        info.onBackPressed();
        assertTrue(info.isFinishing());
    }

    @Test
    public void faqOfflineShowsTheCopyCachedFromTheLastFetch() throws Exception {
        Path data = new File(Host.server().dataDir(), "info.json").toPath();
        byte[] served = Files.readAllBytes(data);
        try {
            Files.write(data, ("{\"information\":{\"who_we_are\":\"w\",\"contact_us\":\"c\"},\"version\":\"2\","
                    + "\"results\":[{\"question\":\"Cached?\",\"answer\":\"Yes.\"}]}").getBytes(StandardCharsets.UTF_8));
            RecyclerView online = questions(open(openInfo(home()), R.id.common_question, "QA"), 1);
            assertEquals("Cached?", text(online.getChildAt(0), R.id.question));
        } finally {
            Files.write(data, served);
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        RecyclerView offline = questions(open(openInfo(home()), R.id.common_question, "QA"), 1);
        assertEquals("Q1", text(offline.getChildAt(0), R.id.question_number));
        assertEquals("Yes.", text(offline.getChildAt(0), R.id.answer));
    }

    @Test
    public void contactShowsTheServedTextsAndBackReturnsToAbout() {
        InfoActivity info = openInfo(home());
        Fragment contact = open(info, R.id.contact_us, "contact");
        View view = contact.getView();
        Host.waitUntil(() -> text(view, R.id.contact_info).equals("Email: support@app.example"), 10000);
        assertTrue(text(view, R.id.brief_intro).startsWith("iEmoji is made by a small team"));

        view.findViewById(R.id.back).performClick();
        Host.waitUntil(() -> contact.isHidden(), 5000);
        assertFalse(fragment(info, "about").isHidden());
    }
}
