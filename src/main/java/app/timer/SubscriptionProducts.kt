/*
 * Supplies subscription products keyed by product id. They are parsed from a remote-config JSON
 * array, or from a built-in one-item array when the config string is empty.
 */
package app.timer

import app.billing.model.SubscriptionProduct
import com.velbetro.timemaster.common.RemoteConfigHelper
import org.json.JSONArray
import java.util.HashMap

class SubscriptionProducts {

    /**
     * Each element must be an object with a "product_id" string, and any other fields are ignored.
     * Malformed JSON or a missing id throws JSONException, which propagates out of getProducts. A
     * duplicated id leaves a single map entry.
     */
    private fun parseProducts(json: String): Map<String, SubscriptionProduct> {

        val ret = HashMap<String, SubscriptionProduct>()

        val array = JSONArray(json)
        val len = array.length()
        for (i in 0 until len) {
            val productInfo = array.getJSONObject(i)
            val pid = productInfo.getString("product_id")
            ret[pid] = SubscriptionProduct(pid)
        }
        return ret
    }

    /**
     * Accepts only four ISO-8601 period codes. For example, "P3M" gives 3 and "P1Y" gives 12,
     * while anything else, such as "P2W", throws.
     */
    fun periodToMonths(periodStr: String): Int {
        return when (periodStr) {
            "P1M" -> 1
            "P3M" -> 3
            "P6M" -> 6
            "P1Y" -> 12
            else -> throw IllegalArgumentException("Unknown periodStr: $periodStr")
        }
    }

    fun getProducts() : Map<String, SubscriptionProduct> {
        val jsonConfig = RemoteConfigHelper.getSubscriptionProducts()
        if (jsonConfig.isNotEmpty()) {
            return parseProducts(jsonConfig)
        } else {
            return parseProducts("""
    [
      {
        "product_id": "subscription_1y_1"
      }
    ]
""")
        }
    }
}
