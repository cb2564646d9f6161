/*
 * Drives the real activities under Robolectric to check billing and rating behavior. The cases
 * cover the upgrade screen's prices and subscribe path, the unavailable dialog, the 12-hour pro
 * recheck with a purchase that fails verification, the rate dialog's store and mail outcomes, and
 * the built-in product list. The cases read and write the shared Settings instance, so each one
 * sets the values it depends on before starting an activity.
 */
package com.velbetro.timemaster

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.billing.model.BillingResult
import app.billing.model.SubscriptionData
import app.billing.repository.BillingRepository
import app.settings.Settings
import app.timer.PremiumHelper
import app.timer.SubscriptionProducts
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.velbetro.timemaster.ui.activity.MainActivity
import com.velbetro.timemaster.ui.activity.UpgradeToProActivity
import com.xfanteam.timemaster.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(ManifestProvidersRunner::class)
class BillingTest {
    /**
     * Runs all tasks already queued on the main looper without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the billing repository's background work and its main-thread posts run until [done]. */
    private fun awaitTrue(done: () -> Boolean) {
        // Polls at most 150 times with 20 ms sleeps, about three seconds in all. On timeout it
        // returns quietly, so the assertions that follow are what report the failure.
        repeat(150) { if (done()) return; Thread.sleep(20); idle() }
    }

    /**
     * setup drives the activity through create, start and resume, so its views exist and its
     * startup work has been queued.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns null while no dialog with this tag has been added.
     */
    private fun unavailableDialog(activity: UpgradeToProActivity) =
        activity.supportFragmentManager.findFragmentByTag("ServiceUnavailableDialogFragment") as DialogFragment?

    @Test
    fun upgradeShowsYearlyPriceAndSubscribeEndsUnpaid() {
        val main = main()
        main.findViewById<View>(R.id.pe_upgrade).performClick()
        val upgrade = next(main) as UpgradeToProActivity
        val price = upgrade.findViewById<TextView>(R.id.tv_discount_price)
        awaitTrue { price.text.isNotEmpty() }
        val original = upgrade.findViewById<TextView>(R.id.tv_original_price)
        assertEquals("$29.99", price.text.toString())
        assertEquals("$49.98", original.text.toString())
        // The original price must be shown struck through next to the discounted one.
        assertTrue(original.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(upgrade.getString(R.string.year, 1), upgrade.findViewById<TextView>(R.id.tv_subscription_period).text.toString())

        // After subscribe, the screen stays open with no error dialog and the price still visible,
        // and the user is not pro, so the flow ends without a payment.
        upgrade.findViewById<View>(R.id.btn_subscribe).performClick()
        idle()
        assertFalse(upgrade.isFinishing)
        assertEquals(null, unavailableDialog(upgrade))
        assertEquals(View.VISIBLE, upgrade.findViewById<View>(R.id.price_container).visibility)
        assertFalse(Settings.getInstance().isPro())
    }

    @Test
    fun unavailableDialogWhenOfflineOrWithoutYearlyProduct() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The real network is kept so it can be restored for the second half of the test.
        val network = cm.activeNetworkInfo
        // Without an active network the upgrade screen shows the billing-unavailable dialog
        // instead of querying products.
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(UpgradeToProActivity::class.java).setup().get()
        idle()
        // Taken while offline, so asking for it starts no billing query that could answer later.
        val results = BillingRepository.getInstance(RuntimeEnvironment.getApplication()).observePurchaseResults()
        val dialog = unavailableDialog(offline)!!.dialog as AlertDialog
        assertEquals(offline.getString(R.string.gp_billing_unavailable),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming the dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(offline.isFinishing)

        // No product with a yearly period: SubscriptionDetail refuses any other, so the list can only lack it.
        shadowOf(cm).setActiveNetworkInfo(network)
        val upgrade = Robolectric.buildActivity(UpgradeToProActivity::class.java).setup().get()
        awaitTrue { upgrade.findViewById<TextView>(R.id.tv_discount_price).text.isNotEmpty() }
        idle()
        assertEquals(null, unavailableDialog(upgrade))
        // Pushes an OK result with no products into the LiveData taken earlier. The upgrade
        // screen's observer must then show the unavailable dialog.
        results.setValue(SubscriptionData(BillingResult.OK, subscriptionDetails = emptyList()))
        idle()
        assertTrue(unavailableDialog(upgrade)!!.dialog!!.isShowing)
    }

    @Test
    fun proRefreshAtMostEvery12HoursRejectsUnverifiedPurchase() {
        val settings = Settings.getInstance()
        // One owned, acknowledged purchase of the yearly product whose signature cannot verify,
        // because PurchaseVerifier has no public key.
        BillingClient.ownedPurchasesForTest = listOf(Purchase(
            """{"productId":"subscription_1y_1","purchaseToken":"t","acknowledged":true,"purchaseState":1}""", "c2ln"))
        // Eleven hours is under the 12-hour limit, so startup must skip the check and leave the
        // stored time unchanged.
        val elevenHoursAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(11)
        settings.setLastCheckProTime(elevenHoursAgo)
        main()
        assertEquals(elevenHoursAgo, settings.lastCheckProTime)

        val before = System.currentTimeMillis()
        // Thirteen hours is past the limit, so startup runs the check and stamps the current time,
        // which is at least before.
        settings.setLastCheckProTime(before - TimeUnit.HOURS.toMillis(13))
        val main = main()
        assertTrue(settings.lastCheckProTime >= before)
        // The owned purchase fails verification (the app has no key): not pro, banner shown.
        repeat(20) { Thread.sleep(20); idle() }
        assertFalse(settings.isPro() || PremiumHelper.isLicensed(main))
        // Without pro the ad container stays visible.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ad_view_container).visibility)
    }

    @Test
    fun rateUsStarsOpenStoreOrMailAndRaiseThreshold() {
        val settings = Settings.getInstance()
        // Clears never-show and sets the finished count to the threshold, so the next MainActivity
        // start shows the rate dialog.
        fun rateDialog(): Pair<MainActivity, Dialog> {
            settings.setRateNeverShow(false)
            settings.setFinishedCount(settings.getShowRateDialogMaxFinishedCount())
            val main = main()
            idle()
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS) // past the star sweep
            return main to (main.supportFragmentManager.findFragmentByTag("RateStarsDialogFragment") as DialogFragment).dialog!!
        }

        val (main, dialog) = rateDialog()
        // Submitting with no stars only shows a toast.
        dialog.findViewById<View>(R.id.btn_primary).performClick()
        assertEquals(main.getString(R.string.toast_rate_stars_not_rated), ShadowToast.getTextOfLatestToast())
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // A 3-star rating must lead to a chooser wrapping a mailto ACTION_SENDTO, with the app
        // version in its subject, and raise the threshold to 4.
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = 3f
        dialog.findViewById<View>(R.id.btn_primary).performClick()
        idle()
        val chooser = shadowOf(main).nextStartedActivity
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("1.6.9"))
        assertEquals(4L, settings.getShowRateDialogMaxFinishedCount())

        val (main5, dialog5) = rateDialog()
        dialog5.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        dialog5.findViewById<View>(R.id.btn_primary).performClick()
        idle()
        val store = shadowOf(main5).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.startsWith("market://details?id=${main5.packageName}"))
        // This check also depends on the threshold of 4 left by the 3-star case.
        assertEquals(6L, settings.getShowRateDialogMaxFinishedCount())
        assertTrue(settings.isRateNeverShow())
    }

    @Test
    fun productListFallsBackToBuiltInWithoutRemoteConfig() {
        // With no remote config value, only the built-in yearly product id is offered.
        assertEquals(setOf("subscription_1y_1"), SubscriptionProducts().getProducts().keys)
    }
}
