/*
 * Shows the splash layout and opens MainActivity once, either one second after creation or at once
 * on Back, then finishes itself; a flag and removal of the posted runnable stop the switch from
 * happening twice.
 */
package com.evnenix.android.iemoji.module.splash

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.module.home.MainActivity
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : AppCompatActivity() {

    // Set once navigation has run or the activity is destroyed; navigateOnce does nothing after
    // that.
    private var navigated = false
    private val navigateRunnable = Runnable { navigateOnce() }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        icon_image.postDelayed(navigateRunnable, 1000)
    }

    @Synchronized
    private fun navigateOnce() {
        if (!navigated) {
            navigated = true
            openMainActivity()
        }
    }

    override fun onBackPressed() {
        // Cancels the pending delayed launch so only the Back path opens MainActivity.
        icon_image.removeCallbacks(navigateRunnable)
        openMainActivity()
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        navigated = true
        icon_image.removeCallbacks(navigateRunnable)
    }
}
