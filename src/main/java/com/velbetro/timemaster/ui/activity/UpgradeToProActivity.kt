/*
 * Shows the upgrade offer and reacts to each SubscriptionData the BillingViewModel emits, hiding
 * the progress bar every time. A failed result shows an error dialog. A pro user gets a flip from
 * the front card to the back card. Any other OK result shows the yearly price with an enabled
 * subscribe button, which hands that product to the view model's purchase flow. The error dialog
 * closes only through its OK button, which finishes this screen, or when a later result is OK.
 */
package com.velbetro.timemaster.ui.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.billing.model.BillingResult
import app.billing.model.SubscriptionData
import app.billing.model.SubscriptionDetail
import app.core.shared.viewmodel.BillingViewModel
import com.velbetro.timemaster.common.obtainViewModel
import com.velbetro.timemaster.common.showIfNotExist
import com.xfanteam.timemaster.R
import android.app.Dialog

class UpgradeToProActivity : BaseActivity() {

    private lateinit var cardFrontView: View
    private lateinit var cardBackView: View
    /** The cards' own camera distance, read before the first flip so each flip sets the same one. */
    private val defaultCameraDistance by lazy { cardBackView.cameraDistance }
    private lateinit var discountPriceTextView: TextView
    private lateinit var originalPriceTextView: TextView
    private lateinit var subscriptionPeriodTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var priceContainer: ViewGroup
    private lateinit var subscribeButton: Button

    /**
     * Replaced on each OK, non-pro result by the product whose period is P1Y, or by null if there
     * is none. While it is null the subscribe button does nothing.
     */
    private var selectedProduct: SubscriptionDetail? = null

    private lateinit var billingViewModel: BillingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)
        initViews()

        // Observed only after initViews, because handleSubscriptionData reads lateinit views,
        // which throw if used before assignment.
        billingViewModel = obtainViewModel(BillingViewModel::class.java).also { billingViewModel ->
            billingViewModel.getSubscriptionData().observe(this@UpgradeToProActivity, { subscriptionData ->
                handleSubscriptionData(subscriptionData)
            })
        }
    }

    private fun handleSubscriptionData(subscriptionData: SubscriptionData) {
        progressBar.visibility = View.GONE
        // A cancelled purchase leaves the prices, cards and dialogs as they were.
        if (subscriptionData.billResult == BillingResult.UserCancelled) {
            return
        }
        // An OK result closes an error dialog left by an earlier failed result, found by the tag
        // it was shown with.
        if (subscriptionData.billResult == BillingResult.OK) {
            (supportFragmentManager.findFragmentByTag("ServiceUnavailableDialogFragment") as? BillingUnavailableDialogFragment)?.dismiss()
        }
        if (subscriptionData.billResult != BillingResult.OK && subscriptionData.billResult != BillingResult.UserCancelled) {
            BillingUnavailableDialogFragment.newInstance().showIfNotExist(supportFragmentManager, "ServiceUnavailableDialogFragment")
        } else if (subscriptionData.isProUser) {
            subscribeButton.visibility = View.GONE
            flipCards()
        } else {
            // The cards are set back before the product is picked. P1Y is the ISO 8601 form of one
            // year. If no product has it, the same error dialog appears instead of prices.
            resetCardPosition()
            selectedProduct = subscriptionData.subscriptionDetails?.find { it.skuDetails.subscriptionPeriod == "P1Y" }
            selectedProduct?.let {
                subscribeButton.isEnabled = true
                subscribeButton.visibility = View.VISIBLE
                priceContainer.visibility = View.VISIBLE
                showPrices(it)
            } ?: BillingUnavailableDialogFragment.newInstance().showIfNotExist(supportFragmentManager, "ServiceUnavailableDialogFragment")
        }
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.title_upgrade_to_pro)
            setTitleTextColor(ContextCompat.getColor(this@UpgradeToProActivity, R.color.white))
            setSupportActionBar(this)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
    }

    private fun initViews() {
        setupToolbar()

        cardFrontView = findViewById(R.id.card_front)
        cardBackView = findViewById(R.id.card_back)

        discountPriceTextView = findViewById(R.id.tv_discount_price)
        originalPriceTextView = findViewById(R.id.tv_original_price)
        // Assigning rather than adding drops the view's other paint flags, leaving only the
        // strike-through, so anti-aliasing is turned back on below.
        originalPriceTextView.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        originalPriceTextView.paint.isAntiAlias = true
        subscriptionPeriodTextView = findViewById(R.id.tv_subscription_period)

        progressBar = findViewById(R.id.progress_circular)
        priceContainer = findViewById(R.id.price_container)

        subscribeButton = findViewById<Button>(R.id.btn_subscribe)
        subscribeButton.setOnClickListener {
            selectedProduct?.let { billingViewModel.launchPurchaseFlow(this, it) }
        }
    }

    private fun resetCardPosition() {
        // Both cards at 0 degrees with the front shown, the state before any flip.
        cardFrontView.rotationY = 0f
        cardBackView.rotationY = 0f
        cardFrontView.visibility = View.VISIBLE
    }

    private fun showPrices(selectedProduct: SubscriptionDetail) {
        with(selectedProduct) {
            discountPriceTextView.text = price
            originalPriceTextView.text = originalPrice
            subscriptionPeriodTextView.text = period
        }
    }

    private fun flipCards() {
        // Tripling the camera distance lessens the perspective stretch of the cards as they turn
        // about the Y axis.
        cardFrontView.setCameraDistance(defaultCameraDistance * 3f)
        cardBackView.setCameraDistance(defaultCameraDistance * 3f)

        val cardFrontAnimator = ObjectAnimator.ofFloat(cardFrontView, View.ROTATION_Y, 0f, 180f).apply {
            addUpdateListener {
                // A fraction of 0.5 is 90 degrees, where the front card is edge-on. Hiding it
                // there lets the back card show for the rest of the turn.
                if (animatedFraction >= 0.5f) {
                    cardFrontView.visibility = View.GONE
                }
            }
        }

        // The back card starts turned away at -180 degrees and reaches 0, while the front goes
        // from 0 to 180, both within the same second.
        cardBackView.rotationY = -180f
        val cardBackAnimator = ObjectAnimator.ofFloat(cardBackView, View.ROTATION_Y, -180f, 0f)
        AnimatorSet().apply {
            duration = 1000L
            playTogether(cardFrontAnimator, cardBackAnimator)
        }.start()
    }

    /**
     * Made non-cancelable in both the builder and the fragment, so back and outside taps do not
     * close it. Its OK button finishes the host activity.
     */
    class BillingUnavailableDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(context!!).apply {
                setMessage(R.string.gp_billing_unavailable)
                setPositiveButton(R.string.btn_ok) { _, _ ->
                    activity?.finish()
                }
                setCancelable(false)
            }.create()
        }

        companion object {

            fun newInstance() = BillingUnavailableDialogFragment().apply {
                this.isCancelable = false
            }
        }
    }
}
