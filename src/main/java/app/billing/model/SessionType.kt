/*
 * Enumerates the kinds of timer session: Idl, Work, Break and LongBreak.
 */
package app.billing.model

enum class SessionType {
    Idl,
    Work,
    Break,
    LongBreak
}
