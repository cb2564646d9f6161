/*
 * Pairs a ringtone's display name with its URI, kept as a string.
 */
package app.billing.model

data class NotificationRingtone(val name: String, val uri: String)
