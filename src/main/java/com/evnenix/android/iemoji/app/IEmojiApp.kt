package com.evnenix.android.iemoji.app

import android.app.Application
import android.content.Context
import com.tencent.bugly.Bugly
import com.tencent.bugly.crashreport.CrashReport
import com.evnenix.android.iemoji.common.update.UpdateManager
import com.evnenix.android.iemoji.core.EmojiEditor
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.NetworkUtil
import com.evnenix.android.iemoji.util.PreferenceStore

class IEmojiApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else because later steps and InformationRepository read
        // IEmojiApp.context, and reading it earlier throws.
        context = applicationContext
        // Reset preferences when no version or a different version is stored
        if (checkVersion())
            resetPreferences()
        initSdks()
    }

    fun initSdks() {
        registerActivityLifecycleCallbacks(ActivityTracker.instance)
        // This channel is handed to UpdateManager.setChannel at the end, so that call must stay after this
        // line.
        val channel = com.a.a.b.a.a(this)
        CrashReport.setIsDevelopmentDevice(context, false)
        Bugly.init(this.applicationContext, "YOUR_BUGLY_APP_ID", false)
        EmojiEditor.instance.initConfig()
        NetworkUtil.setContext(context)
        UpdateManager.setChannel(channel)
    }

    // Returns false only when the stored version name equals the current one
    private fun checkVersion(): Boolean {
        LogUtil.debug("IEmojiApp", "has version name :" + PreferenceStore.instance.contains("version_name"))
        // True when the key is missing or differs, e.g. a stored "v2.1.5" makes this true and
        // onCreate then resets preferences.
        val isUpdate = !(PreferenceStore.instance.contains("version_name")
                && PreferenceStore.instance.get("version_name", "v2.1.6") == "v2.1.6")
        if (!PreferenceStore.instance.contains("version_name"))
            PreferenceStore.instance.put("version_name", "v2.1.6")

        return isUpdate
    }


    private fun resetPreferences() {
        PreferenceStore.instance.put("init_font_and_lib", false)
        PreferenceStore.instance.put("version_name", "v2.1.6")
    }

    companion object {

        /**
         * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
         */
        lateinit var context: Context
    }


}
