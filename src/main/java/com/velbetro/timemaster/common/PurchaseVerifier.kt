package com.velbetro.timemaster.common

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object PurchaseVerifier {

    // The app's own public key is not in the sources, so there is none and every purchase is
    // rejected.
    fun getPublicKey(): String? = null

    /**
     * Checks signedData against its base64 signature with a base64-encoded X.509 RSA public key
     * (SHA1withRSA). Any bad input gives false.
     */
    fun verify(publicKey: String, signedData: String, signature: String): Boolean {
        return try {
            val keyBytes = Base64.decode(publicKey, Base64.DEFAULT)
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
            val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(signedData.toByteArray())
                verify(signatureBytes)
            }
        } catch (exception: Exception) {
            false
        }
    }
}
