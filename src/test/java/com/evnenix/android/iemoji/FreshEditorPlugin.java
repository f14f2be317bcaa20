package com.evnenix.android.iemoji;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before each test's app is made: sets the editor's library flags back as on a fresh install,
 * which PreferenceStore's static keeps from the JVM's earlier tests (see Media.forgetEditor).
 */
public class FreshEditorPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Media.forgetEditor();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
