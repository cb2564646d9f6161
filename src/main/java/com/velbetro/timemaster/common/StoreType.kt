/*
 * Names the two kinds of app store: Market and GooglePlay.
 */
package com.velbetro.timemaster.common

enum class StoreType {
    Market,
    GooglePlay
}
