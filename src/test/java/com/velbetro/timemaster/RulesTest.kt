/*
 * Checks the app's billing and helper rules one at a time: subscription price and period text, the
 * order of subscription periods, the results the billing repository emits, RSA purchase
 * signatures, the crypt, hex and digest helpers, log tagging and the market link. SkuDetails and
 * Purchase are built straight from JSON, so each case controls exactly the fields the code reads.
 * The billing test watches the repository's LiveData with observeForever and idles the main looper
 * until a new value lands. The runner starts each test with the singletons cleared and no owned
 * purchases, so tests do not depend on each other's order.
 */
package com.velbetro.timemaster

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Log
import app.billing.model.BillingResult
import app.billing.model.SubscriptionData
import app.billing.model.SubscriptionDetail
import app.billing.repository.BillingRepository
import app.billing.repository.SubscriptionPeriodComparator
import app.settings.Settings
import app.timer.SubscriptionProducts
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.velbetro.timemaster.common.Logger
import com.velbetro.timemaster.common.PurchaseVerifier
import com.velbetro.timemaster.common.bytesToHex
import com.velbetro.timemaster.common.decrypt
import com.velbetro.timemaster.common.digestString
import com.velbetro.timemaster.common.encrypt
import com.velbetro.timemaster.common.hexToBytes
import com.velbetro.timemaster.common.openMarket
import com.xfanteam.timemaster.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(ManifestProvidersRunner::class)
class RulesTest {
    /**
     * JUnit makes a new instance for each test, so this reads the application of that test's
     * sandbox.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a subscription offer whose productId is "p_" plus the period. The default micros,
     * 30000000, is 30.00 in the currency's units, while the shown price string is $29.99.
     */
    private fun sku(period: String, price: String = "$29.99", micros: Long = 30000000) = SkuDetails(
        """{"productId":"p_$period","subscriptionPeriod":"$period","price":"$price","price_amount_micros":$micros}""")

    /**
     * Builds an already acknowledged purchase of the yearly product in the given purchaseState;
     * the second argument is the signature string that goes with the JSON.
     */
    private fun purchase(state: Int) = Purchase(
        """{"productId":"subscription_1y_1","purchaseToken":"t","acknowledged":true,"purchaseState":$state}""", "c2ln")

    @Test
    fun subscriptionDetailOriginalPriceAndYearlyOnly() {
        val dollars = SubscriptionDetail(app, sku("P1Y"))
        assertEquals("$50.00", dollars.originalPrice)
        assertEquals(app.getString(R.string.year, 1), dollars.period)
        // When the price string puts the currency sign after the number, the original price comes
        // back as a bare number with no sign.
        assertEquals("50.00", SubscriptionDetail(app, sku("P1Y", "29.99 €")).originalPrice)
        // Only a yearly period is accepted; a monthly offer makes the constructor throw.
        assertThrows(IllegalArgumentException::class.java) { SubscriptionDetail(app, sku("P1M")) }
    }

    @Test
    fun periodComparatorPutsLongestFirstAndRefusesUnknown() {
        val comparator = SubscriptionPeriodComparator<SkuDetails>(SubscriptionProducts())
        // Starting from a shuffled list, sorting yields longest period first: year, six months,
        // three months, month.
        assertEquals(listOf("P1Y", "P6M", "P3M", "P1M"),
            listOf(sku("P1M"), sku("P1Y"), sku("P3M"), sku("P6M")).sortedWith(comparator).map { it.subscriptionPeriod })
        // A period the products list does not know, here two weeks, throws instead of being
        // ordered somewhere.
        assertThrows(IllegalArgumentException::class.java) { comparator.compare(sku("P1Y"), sku("P2W")) }
    }

    @Test
    fun billingRepositoryResults() {
        val results = mutableListOf<SubscriptionData>()
        val repository = BillingRepository.getInstance(app)
        // Notes how many results have arrived, calls observePurchaseResults again to start a new
        // query, then polls up to 150 times at 20 ms each (about 3 s), idling the main looper each
        // time. Once a new result is in, the remaining rounds do nothing. It fails if nothing new
        // arrived and otherwise returns the newest result.
        fun restore(): SubscriptionData {
            val count = results.size
            repository.observePurchaseResults()
            repeat(150) { if (results.size > count) return@repeat; Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            assertTrue(results.size > count)
            return results.last()
        }
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        // With no active network, the very first value delivered to the observer must be
        // NoNetWork; the network is put back right after so later queries can reach billing.
        shadowOf(cm).setActiveNetworkInfo(null)
        // The assertion on the next line reads results at once, so the first value has to be
        // delivered during observeForever itself.
        repository.observePurchaseResults().observeForever { results.add(it) }
        assertEquals(BillingResult.NoNetWork, results.last().billResult)
        shadowOf(cm).setActiveNetworkInfo(network)

        // With the network back, a query gives OK and a single offer priced $29.99.
        val offer = restore()
        assertEquals(BillingResult.OK, offer.billResult)
        assertEquals(listOf("$29.99"), offer.subscriptionDetails!!.map { it.price })

        // Launching the purchase flow from a bare Activity ends, once the looper runs, in a
        // UserCancelled result.
        repository.launchSubscriptionPurchase(Robolectric.buildActivity(Activity::class.java).get(), offer.subscriptionDetails!![0])
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BillingResult.UserCancelled, results.last().billResult)

        // A pending purchase does not count as owned: the restore reports NoValidPurchases.
        BillingClient.ownedPurchasesForTest = listOf(purchase(Purchase.PurchaseState.PENDING))
        assertEquals(BillingResult.NoValidPurchases, restore().billResult)
        BillingClient.ownedPurchasesForTest = listOf(purchase(Purchase.PurchaseState.PURCHASED))
        // Even a PURCHASED record ends in SubscriptionData holding NoValidPurchases and nothing
        // else, and Pro stays off.
        assertEquals(SubscriptionData(BillingResult.NoValidPurchases), restore())
        assertFalse(Settings.getInstance().isPro())
    }

    @Test
    fun purchaseVerifierWithOwnKeyPair() {
        // A key pair made here lets the verifier be checked with a key the test controls: the data
        // is signed with SHA1withRSA and the signature is Base64 encoded.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val data = """{"productId":"subscription_1y_1"}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private); update(data.toByteArray()); Base64.getEncoder().encodeToString(sign())
        }
        // The public key is passed as Base64 of its standard encoded form.
        val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        assertTrue(PurchaseVerifier.verify(publicKey, data, signature))
        // Changing one character of the signed JSON must make verification fail.
        assertFalse(PurchaseVerifier.verify(publicKey, data.replace("1y", "1m"), signature))
        // A signature that is not valid Base64 gives false rather than an exception.
        assertFalse(PurchaseVerifier.verify(publicKey, data, "not base64!"))
    }

    @Test
    fun desAndHexRoundTripAndBadHex() {
        // Text encrypted with a key decrypts back to the same text with that key; encrypt can
        // return null, hence the non-null assertion.
        assertEquals("order 42", decrypt("some key", encrypt("some key", "order 42")!!))
        // Each byte becomes two upper-case hex digits, so -1 is "FF" and 0 keeps its leading zero.
        assertEquals("007FFF", bytesToHex(byteArrayOf(0, 0x7f, -1)))
        // Parsing accepts both cases: "fF" reads as -1.
        assertArrayEquals(byteArrayOf(0, 0x7f, -1), hexToBytes("007fFF"))
        assertThrows(NumberFormatException::class.java) { hexToBytes("0g") }
    }

    @Test
    fun digestIsSha1ThenMd5Hex() {
        // The expected value is the 40-digit SHA-1 hex of "abc" followed by its 32-digit MD5 hex,
        // both upper case.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D" + "900150983CD24FB0D6963F7D28E17F72", digestString("abc"))
        assertNull(digestString(null))
    }

    @Test
    fun loggerWrapsTagAndSubTag() {
        // Logged before a tag is set and logging is enabled; it must not show up among the lines
        // matched below.
        Logger.logDebug("off", "hidden")
        Logger.setTag("TimeMaster")
        Logger.setEnabled(true)
        Logger.logError("sub", "shown")
        Logger.logDebug(null, "plain")
        val logs = ShadowLog.getLogs().filter { it.tag.startsWith("[TimeMaster]") }
        // The tag is "[tag][subTag]", or just "[tag]" when the sub-tag is null; logError is
        // written at ERROR level.
        assertEquals(listOf("[TimeMaster][sub]" to "shown", "[TimeMaster]" to "plain"), logs.map { it.tag to it.msg })
        assertEquals(Log.ERROR, logs[0].type)
    }

    @Test
    fun marketUrlCarriesEncodedReferrer() {
        // The arguments after the package name are a flag and then source, medium and campaign.
        // The started intent is read from the application because openMarket gets the app context.
        openMarket(app, "com.example.app", true, "app", "menu", "x")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The activity is started from a non-Activity context, so it needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The three utm pairs are joined into one string and URL-encoded as the single referrer
        // value, so '=' is %3D and '&' is %26.
        assertEquals("market://details?id=com.example.app&referrer=utm_source%3Dapp%26utm_medium%3Dmenu%26utm_campaign%3Dx",
            intent.dataString)
    }
}
