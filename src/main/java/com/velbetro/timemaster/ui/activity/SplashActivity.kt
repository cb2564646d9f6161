/*
 * Shows a slogan screen for 1500 ms once per process, then opens the tutorial or the main screen
 * and finishes. MainApplication.isSplashShown records that the delay has run, so later launches in
 * the same process skip straight to navigation.
 */
package com.velbetro.timemaster.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import app.settings.Settings
import com.velbetro.timemaster.ui.MainApplication
import com.xfanteam.timemaster.R

class SplashActivity : BaseActivity() {

    private val handler = Handler()

    /**
     * The tutorial is shown while the Settings flag asks for it; otherwise MainActivity opens.
     */
    private fun navigateToNextScreen() {
        if (Settings.getInstance().isShouldShowTutorialGuide()) {
            startActivity(Intent(this, TutorialGuideActivity::class.java))
        } else {
            MainActivity.start(this)
        }
    }

    override fun onBackPressed() {
        // Back sends the user to the home screen instead of finishing, so the posted navigation
        // stays queued.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The splash screen is only shown once per process
        if (MainApplication.isSplashShown) {
            this.navigateToNextScreen()
            finish()
        } else {
            this.setContentView(R.layout.activity_flash)
            findViewById<TextView>(R.id.tv_slogan).setText(this.getString(R.string.slogan))
            // isSplashShown is set only when this callback runs, so a splash destroyed before 1500
            // ms is shown again on the next launch.
            handler.postDelayed({
                this@SplashActivity.navigateToNextScreen()
                MainApplication.isSplashShown = true
                this@SplashActivity.finish()
            }, 1500)
        }
    }

    override fun onDestroy() {
        // A recreated splash posts its own navigation, so this instance's is dropped.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
