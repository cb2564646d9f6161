package com.velbetro.timemaster.ui.activity

import android.os.Bundle
import com.xfanteam.timemaster.R

/**
 * Shows the how-to-use page of the tutorial guide under a toolbar.
 */
class HowToUseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_how_to_use)
        this.setupToolbar(R.string.title_how_to_use)
    }
}
