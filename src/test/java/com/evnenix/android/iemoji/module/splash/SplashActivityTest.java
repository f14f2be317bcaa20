/*
 * Checks the splash screen's timed hand-off to MainActivity by moving Robolectric's paused main
 * looper clock by hand, and checks that pressing back navigates at once without a second, delayed
 * navigation. setUp waits, as in the other screen tests, until the app's start-up has stored
 * init_font_config.
 */
package com.evnenix.android.iemoji.module.splash;

import android.content.Intent;

import com.evnenix.android.iemoji.Host;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.module.home.MainActivity;
import com.evnenix.android.iemoji.module.home.gif.GifFragment;
import com.evnenix.android.iemoji.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Host.server();
        // the editor's native library (FFmpeg) is loaded on an io thread by IEmojiApp
        Host.waitUntil(() -> PreferenceStore.Companion.getInstance().get("init_font_config", false), 20000);
    }

    @Test
    public void splashOpensHomeAfterOneSecondWithTheFeed() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 900 ms the delay has not yet run, so nothing has been started.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The extra 100 ms brings the total to 1000 ms, which is when the splash starts
        // MainActivity and finishes.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Home opens on the GIF feed in its main container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof GifFragment);
    }

    @Test
    public void backSkipsTheWaitAndNavigatesOnce() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Back starts MainActivity without waiting for the delay.
        splash.onBackPressed();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().stop().destroy();
        // After destroy, two seconds of clock pass the original delay. No second start may appear,
        // because the first was already taken off the queue.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
