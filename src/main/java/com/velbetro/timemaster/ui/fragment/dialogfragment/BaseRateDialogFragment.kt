/*
 * Base dialog that asks for a 1 to 5 star rating and leaves what happens with the rating to
 * subclasses through submitRating and dialogTitle. onCreateDialog builds the view and wires a
 * RatingChangeListener that updates the image and message as the rating moves. onResume plays a
 * demo animation that sweeps the stars from 1 to 5 twice and then clears them, and the animating
 * flag blocks submission while it runs. The cancel callback and the close button both route to
 * onRatingDismissed.
 */
package com.velbetro.timemaster.ui.fragment.dialogfragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.xfanteam.timemaster.R
import kotlin.math.roundToInt

abstract class BaseRateDialogFragment : DialogFragment() {

    private var ratingBar: RatingBar? = null

    /**
     * True from the start of the animation until one second after it ends. The submit button
     * ignores clicks while it is set.
     */
    private var animating: Boolean = false

    protected abstract fun submitRating(rating: Int)

    protected abstract val dialogTitle: String

    protected open fun onRatingDismissed() {}

    /**
     * A repeatCount of 0 plays the 1 to 5 sweep once, and 1 plays it twice. Each frame sets the
     * bar's rating, which also fires RatingChangeListener with fromUser false.
     */
    private fun startRotationAnimation(repeatCount: Int) {
        ValueAnimator.ofInt(1, 5).setDuration(1000).also {
            it.addUpdateListener { animation -> ratingBar!!.rating = (animation.animatedValue as Int).toFloat() }
            it.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    animating = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Clearing is delayed by a second so the full five stars stay visible before
                    // the rating resets to 0, which brings back the default image and prompt.
                    Handler().postDelayed({
                        ratingBar?.rating = 0f
                        animating = false
                    }, 1000)
                }
            })
            it.interpolator = LinearInterpolator()
            it.repeatCount = repeatCount
            it.start()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        onRatingDismissed()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val view = View.inflate(this.context, R.layout.dialog_view_rate_us, null)

        val ivExpression = view.findViewById<ImageView>(R.id.iv_expression)
        val btnRateSubmit = view.findViewById<Button>(R.id.btn_primary)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)

        ratingBar = view.findViewById(R.id.ratingBar)

        tvTitle.text = getString(R.string.dialog_title_rate_stars, dialogTitle)

        ratingBar?.onRatingBarChangeListener = RatingChangeListener(ivExpression, tvContent)

        btnRateSubmit.setOnClickListener {
            val activity = this.activity ?: return@setOnClickListener
            if (animating) {
                return@setOnClickListener
            }

            // roundToInt turns a half-star value such as 2.5 into 3, and 0.4 into 0.
            val rating = ratingBar!!.rating.roundToInt()

            // not rated
            if (rating <= 0) {
                // With no stars chosen, the sweep replays once as a hint and the dialog stays
                // open.
                startRotationAnimation(0)

                Toast.makeText(activity,
                    R.string.toast_rate_stars_not_rated, Toast.LENGTH_LONG)
                    .show()
                return@setOnClickListener
            }

            submitRating(rating)
            dismiss()
        }

        view.findViewById<ImageView>(R.id.btn_cancel).setOnClickListener {
            onRatingDismissed()
            if (activity != null) {
                dismiss()
            }
        }

        return AlertDialog.Builder(this.context).also {
            it.setView(view)
        }.create()
    }

    override fun onResume() {
        super.onResume()

        startRotationAnimation(1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
