/*
 * Checks that the about page's feedback entry opens FeedbackActivity, and that its WebView loads
 * the feedback URL with JavaScript enabled. The home and info screens are opened through
 * InfoActivityTest's helpers.
 */
package com.evnenix.android.iemoji.module.feedback;

import android.content.Intent;
import android.webkit.WebView;

import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.module.info.InfoActivity;
import com.evnenix.android.iemoji.module.info.InfoActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void feedbackEntryOpensTheFeedbackPageInTheWebView() {
        InfoActivity info = InfoActivityTest.openInfo(InfoActivityTest.home());
        // The about content is a fragment with the tag "about". Its view holds the give_comment
        // entry.
        info.getSupportFragmentManager().findFragmentByTag("about").getView()
                .findViewById(R.id.give_comment).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());

        // setup() runs the whole lifecycle, so by the time it returns the page load has already
        // been requested and the shadow can report it.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        WebView webView = feedback.findViewById(R.id.webview);
        assertEquals("http://app.example/feedback", shadowOf(webView).getLastLoadedUrl());
        assertEquals(true, webView.getSettings().getJavaScriptEnabled());
    }
}
