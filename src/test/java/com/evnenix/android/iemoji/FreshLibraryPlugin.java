/*
 * Before every test's application is made, waits for the previous app to mark its font config
 * done, then resets both library flags in PreferenceStore.
 */
package com.evnenix.android.iemoji;

import com.evnenix.android.iemoji.app.IEmojiApp;
import com.evnenix.android.iemoji.util.PreferenceStore;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Runs before each test's application is made. The app's statics outlive a test in Robolectric's
 * shared sandbox, PreferenceStore among them, while every test gets a new filesDir: left alone,
 * its "library extracted" flag makes the next IEmojiApp load libiemoji.so from a filesDir where it
 * was never extracted, and the UnsatisfiedLinkError reaches Bugly's crash handler, which ends the
 * test JVM. Clearing the flags makes each test extract and load the library as a fresh install does.
 */
public class FreshLibraryPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        if (IEmojiApp.context == null) return; // the first test in this sandbox
        PreferenceStore store = PreferenceStore.Companion.getInstance();
        // The previous app's io thread may still be extracting; let it set its flags first.
        long end = System.currentTimeMillis() + 20000;
        while (!store.get("init_font_config", false) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the hook with both flags left as they were.
                return;
            }
        }
        store.put("init_font_and_lib", false);
        // Both keys are cleared, so the next app repeats its font and library setup.
        store.put("init_font_config", false);
    }
}
