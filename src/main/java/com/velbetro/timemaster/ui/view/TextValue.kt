/*
 * A compound view inflated from a layout that shows a title and, on the right, either a text value
 * or an icon. Setting valueText hides the icon, and setting rightImage to a non-negative resource
 * hides the value text. Whichever of the two was set last decides what is shown.
 */
package com.velbetro.timemaster.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.xfanteam.timemaster.R

class TextValue @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    var titleText: String? = null
        set(value) {
            titleView.visibility = View.VISIBLE
            titleView.text = value
            field = value
        }

    var valueText: String? = null
        set(value) {
            rightIconView.visibility = View.GONE
            valueView.visibility = View.VISIBLE
            valueView.text = value
            field = value
        }

    var rightImage: Int = -1
        set(value) {
            // Negative values, including the -1 default, are ignored, so the current display and
            // the stored field stay as they were.
            if (value < 0) {
                return
            }
            valueView.visibility = View.GONE
            rightIconView.visibility = View.VISIBLE
            rightIconView.setImageResource(value)
            field = value
        }

    /**
     * The setters above use these views. Their default values skip the setters, so the setters
     * only run after init has assigned the views.
     */
    private val titleView: TextView

    private val valueView: TextView

    private val rightIconView: ImageView

    init {
        // Inflates with this view as the parent and attaches the result, so the child lookups
        // below search this view's own hierarchy.
        val rootView = LayoutInflater.from(context).inflate(R.layout.view_text_value, this)
        titleView = rootView.findViewById(R.id.tv_title)
        valueView = rootView.findViewById(R.id.tv_value)
        rightIconView = rootView.findViewById(R.id.iv_right)
    }
}
