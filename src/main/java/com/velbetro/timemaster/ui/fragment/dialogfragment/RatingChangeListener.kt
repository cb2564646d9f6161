/*
 * Keeps the dialog's star image and message in step with the rating bar, mapping the rounded
 * rating to one drawable for each value from 0 to 5.
 */
package com.velbetro.timemaster.ui.fragment.dialogfragment

import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.xfanteam.timemaster.R
import kotlin.math.roundToInt

class RatingChangeListener(private val starImage: ImageView,
                           private val messageView: TextView) : RatingBar.OnRatingBarChangeListener {

    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
        // Message text changes only for user input, except at 0, where the default prompt is
        // restored even during programmatic resets. A rating of 3.6 rounds to 4 and shows the
        // four-star image.
        val ratingInt = rating.roundToInt()
        when (ratingInt) {
            0 -> {
                starImage.setImageResource(R.drawable.img_rate_default)
                messageView.setText(R.string.dialog_msg_rate_stars)
            }
            5 -> {
                starImage.setImageResource(R.drawable.img_vector_star5)

                // The five-star message appears only when the user picks five stars, not when the
                // animation reaches 5.
                if (fromUser) {
                    messageView.setText(R.string.dialog_msg_rate_stars_5_stars)
                }
            }
            in 1..4 -> {
                val resId: Int = when (ratingInt) {
                    1 -> R.drawable.img_vector_star1
                    2 -> R.drawable.img_vector_star2
                    3 -> R.drawable.img_vector_star3
                    else -> R.drawable.img_vector_star4
                }

                starImage.setImageResource(resId)

                if (fromUser) {
                    messageView.setText(R.string.dialog_msg_rate_stars)
                }
            }
            else -> {
                // do nothing
            }
        } // end when
    }
}
