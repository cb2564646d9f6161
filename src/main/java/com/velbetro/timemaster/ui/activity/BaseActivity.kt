/*
 * Gives each screen that extends it a portrait-only orientation, a toolbar up arrow that closes
 * the screen, and setupToolbar, which makes the layout's R.id.toolbar the action bar with a white
 * title and that arrow.
 */
package com.velbetro.timemaster.ui.activity

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.xfanteam.timemaster.R

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    // 默认只提供竖屏
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // 点击了标题栏的回退按钮
        if (item?.itemId == android.R.id.home) {
            finish()
        }

        // The up item is not consumed here: after finish() the call still goes on to the
        // superclass, whose return value is passed back.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The toolbar with a back arrow, as the screens set it up.
     */
    protected fun setupToolbar(titleId: Int) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(titleId)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        // The toolbar becomes the action bar only at this point, so the arrow calls below must
        // come after it.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }
}
