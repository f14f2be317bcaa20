/*
 * Hosts the home screen. On creation it clears temporary files through TempFileCleaner. It places
 * a GifFragment in the main container, then wires the info button and starts loading the config
 * and checking for updates.
 */
package com.evnenix.android.iemoji.module.home

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.common.config.ConfigManager
import com.evnenix.android.iemoji.common.update.UpdateManager
import com.evnenix.android.iemoji.module.base.BaseActivity
import com.evnenix.android.iemoji.module.home.gif.GifFragment
import com.evnenix.android.iemoji.module.info.InfoActivity
import com.evnenix.android.iemoji.util.TempFileCleaner
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    // Either the fragment restored into main_container or a new GifFragment. It is assigned in
    // initViews, so it must not be read before then.
    private lateinit var fragment: Fragment

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TempFileCleaner.clearTempFiles(this)
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initViews() {
        // A recreated activity keeps the GifFragment restored into main_container; only the first
        // creation adds one.
        val restored = supportFragmentManager.findFragmentById(R.id.main_container)
        fragment = restored ?: GifFragment.newInstance()

        // Adding a fragment after a restore would stack a second GifFragment over the restored one
        // in the same container.
        if (restored == null) supportFragmentManager.beginTransaction().apply {
            add(R.id.main_container, fragment)
            commit()
        }

    }

    override fun loadData() {
        // The info icon opens InfoActivity.
        info_image.setOnClickListener { startActivity(Intent(this, InfoActivity::class.java)) }
        // The config and the update check are loaded in loadData, after the views exist.
        ConfigManager.loadConfig(applicationContext)
        UpdateManager.checkUpdate()
    }



}
