/*
 * Decides whether premium features are unlocked and stores purchase data in Settings. isLicensed
 * requires both that a digest of the package name matches a fixed value and that the stored pro
 * flag is set. setPurchased writes that flag, and saveOrderInfo stores order information only in
 * encrypted form.
 */
package app.timer

import android.content.Context
import app.settings.Settings
import com.velbetro.timemaster.common.encrypt
import com.velbetro.timemaster.common.digestString

object PremiumHelper {

    // Compares a digest of the package name with the expected value
    private fun isGenuinePackage(context: Context): Boolean {
        return "C9486D5026DBA0A5E250FBC1E78323427A15EA585F826D15E3EC20489FF373CE23E1447C" ==
                digestString(context.packageName)
    }

    fun isLicensed(context: Context): Boolean {
        return isGenuinePackage(context) && Settings.getInstance().isPro()
    }

    /**
     * If encrypt returns null, nothing is written and any previously stored order info remains.
     */
    fun saveOrderInfo(orderInfo: String) {
        val ret = encrypt("ORDER_INFO_KEY_PLACEHOLDER", orderInfo)
        if (ret != null) {
            Settings.getInstance().setOrderInfo(ret)
        }
    }

    fun setPurchased(purchased: Boolean) {
        Settings.getInstance().setPro(purchased)
    }
}
