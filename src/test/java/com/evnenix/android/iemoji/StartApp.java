/*
 * Boots the app under Robolectric with native graphics, so the screenshots hold real pixels. It
 * starts the Host server, builds the splash activity and advances the main looper one second so
 * the splash's delayed start fires. It then builds MainActivity from the intent the splash started
 * and waits for the template list before taking the second picture.
 */
package com.evnenix.android.iemoji;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.evnenix.android.iemoji.module.home.MainActivity;
import com.evnenix.android.iemoji.module.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: boots the app on its launcher activity, lets the splash second pass, follows
 * it to the home screen and saves a picture of each screen under target/screens.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.server();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Host.screenshot(splash.get(), "1-splash");
        // The splash hands over only after this second of looper time. Without it
        // getNextStartedActivity returns null and the next line throws.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Building from the captured intent keeps any extras the splash put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.template_list);
        // Waits up to 20 seconds for the adapter to be set and to hold at least one template.
        Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        // Glide loads the images on its own threads: give them a moment on the main looper.
        long end = System.currentTimeMillis() + 2000;
        // The condition depends only on wall-clock time, so this is a plain two-second pause
        // during which Host.waitUntil keeps the looper running; the 3000 ms limit leaves a second
        // of margin.
        Host.waitUntil(() -> System.currentTimeMillis() > end, 3000);
        Host.screenshot(main, "2-home");
    }
}
