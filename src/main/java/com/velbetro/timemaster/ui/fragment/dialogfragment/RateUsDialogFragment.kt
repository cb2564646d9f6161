/*
 * Rating dialog for the app itself. A five-star score opens the store listing and lower scores
 * open a feedback email. Every dismissal raises the stored show-rate-dialog finished count by 2.
 */
package com.velbetro.timemaster.ui.fragment.dialogfragment

import android.content.DialogInterface
import app.settings.Settings
import com.velbetro.timemaster.common.AnalyticsHolder
import com.velbetro.timemaster.common.openMarket
import com.velbetro.timemaster.common.sendFeedbackEmail
import com.xfanteam.timemaster.R

class RateUsDialogFragment : BaseRateDialogFragment() {

    companion object {
        fun newInstance(): RateUsDialogFragment = RateUsDialogFragment()
    }

    override fun submitRating(rating: Int) {
        val activity = this.activity!!
        val context = this.context ?: return
        // Any submitted rating, high or low, sets the never-show flag before branching.
        Settings.getInstance().setRateNeverShow(true)

        if (rating >= 5) {
            openMarket(activity, activity.packageName, false)
            AnalyticsHolder.getAnalytics()?.logEvent("c_submit_rate_five_starts", null)
        } else {
            sendFeedbackEmail(context)
            AnalyticsHolder.getAnalytics()?.logEvent("c_submit_rate_mail_to_us", null)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs on every dismissal, including after a submit; for example, a stored value of 4
        // becomes 6. The context check skips the update when the fragment is detached.
        context?.let {
            Settings.getInstance().setShowRateDialogMaxFinishedCount(
                Settings.getInstance().getShowRateDialogMaxFinishedCount() + 2)
        }

        super.onDismiss(dialog)
    }

    override val dialogTitle: String
        get() = getString(R.string.app_name)
}
