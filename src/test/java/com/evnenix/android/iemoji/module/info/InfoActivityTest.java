/*
 * Drives the info screen under Robolectric, starting from the home screen. home() builds
 * MainActivity after Host.server(). openInfo clicks the info icon and builds InfoActivity from the
 * intent the shadow recorded, and open() presses an entry on the "about" fragment and waits for
 * the tagged page to have a view. Tests that check served texts run inside serveInfo, which
 * rewrites info.json with per-test texts and restores it afterwards. The last test destroys the
 * screen while its fetch is held and expects RxJava to report no errors.
 */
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
import com.evnenix.android.iemoji.common.repository.InformationRepository;
import com.evnenix.android.iemoji.module.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * Host.server() runs first so the server is up before the activity starts; setup() takes the
     * activity through create, start and resume.
     */
    public static MainActivity home() {
        Host.server();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the info screen from the home screen's info icon, as the app does. */
    public static InfoActivity openInfo(MainActivity main) {
        main.findViewById(R.id.info_image).performClick();
        // getNextStartedActivity consumes the recorded intent, so each click's intent can be read
        // only once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
    }

    /** Presses an about entry and returns the page it shows, once its view exists. */
    private static Fragment open(InfoActivity info, int entry, String tag) {
        fragment(info, "about").getView().findViewById(entry).performClick();
        // The page is added by a fragment transaction, so the test polls until both the fragment
        // and its view exist.
        Host.waitUntil(() -> fragment(info, tag) != null && fragment(info, tag).getView() != null, 5000);
        return fragment(info, tag);
    }

    private static Fragment fragment(InfoActivity info, String tag) {
        return info.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * InformationRepository keeps its cache for the whole class loader, so each test serves texts
     * of its own (marked by tag) while body runs, then restores the served info.json.
     */
    private static void serveInfo(String tag, Runnable body) throws IOException {
        Path data = new File(Host.server().dataDir(), "info.json").toPath();
        // The original bytes are read before the overwrite so the finally block can put them back
        // even if body throws.
        byte[] served = Files.readAllBytes(data);
        // With tag "faq" this serves who_we_are "We faq", contact_us "Mail faq" and two questions,
        // "One faq?" with answer A1 and "Two faq?" with answer A2.
        Files.write(data, ("{\"information\":{\"who_we_are\":\"We " + tag + "\",\"contact_us\":\"Mail " + tag
                + "\"},\"version\":\"2\",\"results\":[{\"question\":\"One " + tag + "?\",\"answer\":\"A1\"},"
                + "{\"question\":\"Two " + tag + "?\",\"answer\":\"A2\"}]}").getBytes(StandardCharsets.UTF_8));
        try {
            body.run();
        } finally {
            Files.write(data, served);
        }
    }

    /** Waits until the FAQ list shows two rows, the second asking question, and returns that row. */
    private static View secondRow(Fragment qa, String question) {
        RecyclerView list = qa.getView().findViewById(R.id.questions);
        // Requiring the question text as well as both counts keeps a list still showing other
        // texts from passing early.
        Host.waitUntil(() -> list.getChildCount() == 2 && list.getAdapter().getItemCount() == 2
                && text(list.getChildAt(1), R.id.question).equals(question), 10000);
        return list.getChildAt(1);
    }

    @Test
    public void faqListsTheServedQuestionsNumberedBackReturnsToAboutAndOfflineTheCachedOnes() throws Exception {
        serveInfo("faq", () -> {
            InfoActivity info = openInfo(home());
            // The version label comes from the app, not from the served "version" value "2".
            assertEquals("v2.1.6", text(fragment(info, "about").getView(), R.id.version_text));
            Fragment qa = open(info, R.id.common_question, "QA");
            View row = secondRow(qa, "Two faq?");
            // The label Q2 on the second row comes from its position and is not in the served
            // data.
            assertEquals("Q2", text(row, R.id.question_number));
            assertEquals("A2", text(row, R.id.answer));

            // The first back hides the QA page and shows about again without finishing; only the
            // second back finishes the activity.
            info.onBackPressed();
            Host.waitUntil(() -> qa.isHidden(), 5000);
            assertFalse(fragment(info, "about").isHidden());
            assertFalse(info.isFinishing());
            info.onBackPressed();
            assertTrue(info.isFinishing());
        });

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app is offline, and info.json has been restored by now.
        // Seeing "Two faq?" therefore shows the rows come from the cache, while a direct fetch
        // fails with the fetch_error text.
        shadowOf(cm).setActiveNetworkInfo(null);
        secondRow(open(openInfo(home()), R.id.common_question, "QA"), "Two faq?");
        InformationRepository.Companion.getInstance().fetchInformation().test()
                .assertErrorMessage(RuntimeEnvironment.getApplication().getString(R.string.fetch_error));
    }

    @Test
    public void contactShowsTheServedTextsAndBackReturnsToAbout() throws Exception {
        serveInfo("contact", () -> {
            InfoActivity info = openInfo(home());
            Fragment contact = open(info, R.id.contact_us, "contact");
            View view = contact.getView();
            Host.waitUntil(() -> text(view, R.id.contact_info).equals("Mail contact"), 10000);
            assertEquals("We contact", text(view, R.id.brief_intro));

            view.findViewById(R.id.back).performClick();
            Host.waitUntil(() -> contact.isHidden(), 5000);
            assertFalse(fragment(info, "about").isHidden());
        });
    }

    @Test
    public void closingInfoWhileTheContactTextLoadsStopsTheFetch() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.info_image).performClick();
        // The controller is kept so the test can drive pause, stop and destroy itself.
        ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        List<Throwable> errors = new ArrayList<>();
        // Errors that RxJava cannot deliver go into this list instead of being thrown, so the
        // final assertion can check that there were none.
        RxJavaPlugins.setErrorHandler(errors::add);
        CountDownLatch network = Host.holdIo();
        try {
            open(info.get(), R.id.contact_us, "contact");
            // The latch is released only after destroy, so the contact fetch is still held when
            // the screen closes.
            info.pause().stop().destroy();
            network.countDown();
            RxJavaPlugins.setIoSchedulerHandler(null);
            // Gives the released fetch time to finish and to report anything it has left.
            Host.idleFor(2000);
            assertEquals(new ArrayList<Throwable>(), errors); // no late text for a view that is gone
        } finally {
            // Removes the error handler and any scheduler hooks so later tests run with default
            // RxJava plugins.
            RxJavaPlugins.reset();
        }
    }
}
