/*
 * App-wide helpers: they switch Wi-Fi through WifiManager, open the app's store listing, compose a
 * feedback email, and add small extensions for dialogs, ads, view models, string digests and
 * bracket wrapping. Opening the store runs openMarket, then buildMarketUrl, then
 * launchMarketIntent, first with a market-scheme URL and then with a web URL. The feedback flow
 * joins a timestamped subject, a body from buildDeviceInfo and a mailto intent from
 * buildFeedbackIntent, and shows them in a chooser. Failures in Wi-Fi switching and ad loading go
 * to CrashReporter instead of propagating.
 */
package com.velbetro.timemaster.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.ads.AdRequest
import com.xfanteam.timemaster.R

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun disableWifi(context: Context) {
    try {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Any exception here, such as a SecurityException when the Wi-Fi permission is not
        // granted, is caught below and reported, so callers never see it.
        wifiManager.isWifiEnabled = false
    } catch (e: Exception) {
        CrashReporter.recordException(e)
    }
}

fun enableWifi(context: Context) {
    try {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.isWifiEnabled = true
    } catch (e: Exception) {
        CrashReporter.recordException(e)
    }
}

/**
 * 获取系统和应用信息
 */
private fun buildDeviceInfo(): String {
    return """


********************
Platform: ${Build.VERSION.RELEASE}@${Build.MODEL}
Language: ${Locale.getDefault().language}_${Locale.getDefault().country}
App: Time Master
Version: 1.6.9
********************"""
}

/**
 * 构建反馈Intent
 */
private fun buildFeedbackIntent(email: String?, header: String?, body: String?): Intent {
    // ACTION_SENDTO with a mailto URI limits the handlers to email apps, and the address travels
    // in the URI instead of an extra.
    val intent = Intent(
        Intent.ACTION_SENDTO, Uri.fromParts(
            "mailto", email, null
        )
    )

    intent.putExtra(
        Intent.EXTRA_SUBJECT,
        header
    )
    // The subject is always put, even when null, but the body is added only when present.
    body?.let {
        intent.putExtra(
            Intent.EXTRA_TEXT,
            body
        )
    }

    return intent
}

private fun buildMarketUrl(storeType: StoreType, packageName: String?, source: String?, medium: String?, campaign: String?): String {
    val prefix: String = if (storeType == StoreType.GooglePlay) {
        "https://play.google.com/store/apps/details?id="
    } else {
        "market://details?id="
    }

    // The referrer value is percent-encoded (%3D for '=' and %26 for '&'), so all three utm pairs
    // stay inside the single referrer parameter. Null arguments appear as the text null, for
    // example utm_medium%3Dnull.
    return (prefix + packageName) +
            "&referrer=" + "utm_source%3D" + source +
            "%26utm_medium%3D" + medium +
            "%26utm_campaign%3D" + campaign
}

/**
 * Returns true as soon as an activity starts and false when no handler is found, which lets
 * openMarket try its next URL.
 */
private fun launchMarketIntent(context: Context, url: String, useGoogle: Boolean): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    // Starting an activity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    var packageName: String? = null

    // The intent is pinned to the Play Store package when Google is requested and installed, or to
    // the Huawei market on Huawei devices. Otherwise any app that can view the URL may handle it.
    if (useGoogle) {
        if (RomUtil.isPackageInstalled(
                context,
                "com.android.vending"
            )
        ) {
            packageName = "com.android.vending"
        }
    } else if (RomUtil.isHuaweiDevice(context)) {
        packageName = "com.huawei.appmarket"
    }

    if (packageName != null) {
        intent.setPackage(packageName)
        try {
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            // When the pinned store cannot handle the URL, the same URL is retried without a
            // package restriction.
            try {
                val anotherIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                if (context !is Activity) {
                    anotherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(anotherIntent)
                return true
            } catch (ev2: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    } else {
        try {
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
    return false
}

fun openMarket(context: Context, packageName: String, useGooglePlay: Boolean, source: String? = null, medium: String? = null, campaign: String? = null) {
    var fail = !launchMarketIntent(
        context,
        buildMarketUrl(StoreType.Market, packageName, source, medium, campaign),
        useGooglePlay
    )

    // Because of the short-circuit &&, the web URL is tried only when the market-scheme attempt
    // failed.
    fail = fail && !launchMarketIntent(
        context,
        buildMarketUrl(StoreType.GooglePlay, packageName, source, medium, campaign),
        useGooglePlay
    )

    if (fail) {
        Toast.makeText(
            context,
            context.getString(R.string.toast_open_android_market_failed),
            Toast.LENGTH_LONG
        ).show()
    }
}

fun sendFeedbackEmail(context: Context) {
    context.startActivity(
        Intent.createChooser(
            buildFeedbackIntent(
                "feedback@mail.example",
                "[ Time Master  ][ 1.6.9 ] [ ${SimpleDateFormat(
                    "yyyy/MM/dd-HH:mm:ss",
                    Locale.US
                ).format(Date())}  ]"
                ,
                buildDeviceInfo()
            ),
            context.getString(R.string.send_email)
        )
    )
}


fun DialogFragment.showIfNotExist(supportFragmentManager: FragmentManager, tag: String) {
    // Reaches show only when the manager holds no fragment with this tag, so repeated calls do not
    // stack duplicates.
    supportFragmentManager.findFragmentByTag(tag)?: show(supportFragmentManager, tag)
}

/**
 * Any exception thrown by loadAd is reported to CrashReporter and swallowed, so a failed ad load
 * cannot crash the caller.
 */
fun com.google.android.gms.ads.AdView.loadSafely(adRequest: AdRequest) {
    try {
        this.loadAd(adRequest)
    } catch (e: Exception) {
        CrashReporter.recordException(e)
    }
}

/**
 * Returns the hex SHA-1 digest followed by the hex MD5 digest of the string.
 */
fun digestString(subject: String?): String? {
    if (subject == null) {
        return null
    }

    // The variable tracks which digest was being requested, so the log below names the algorithm
    // that was missing.
    var algorithm = "SHA-1"
    try {
        // Kotlin's toByteArray encodes as UTF-8, so equal strings always yield the same digest.
        val data = subject.toByteArray()

        val sha = MessageDigest.getInstance(algorithm).digest(data)

        algorithm = "MD5"
        return bytesToHex(sha) +
                bytesToHex(MessageDigest.getInstance(algorithm).digest(data))
    } catch (e: NoSuchAlgorithmException) {
        Logger.logError(TAG, "Failed to encode string because of missing algorithm: $algorithm")
    }
    return null
}

/**
 * The provider is scoped to this activity, so repeated calls return the same instance and it
 * survives configuration changes. The Android factory also supports AndroidViewModel subclasses
 * that take the Application.
 */
fun <T : ViewModel> AppCompatActivity.obtainViewModel(modelClass: Class<T>): T {
    return ViewModelProvider(
        this,
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    )[modelClass]
}

/**
 * For example, "abc".wrap() gives "[abc]" and "abc".wrap("<", ">") gives "<abc>".
 */
fun String.wrap(prefix: String = "[", suffix: String = "]"): String {
    return prefix + this + suffix
}

private const val TAG = "TMUtil"
