/*
 * Screens an app channel can target, matched by name ignoring case.
 */
package com.zenvevo.mobile.model

enum class AppScreen {
    BALANCE,
    FREE_CREDITS,
    INVITE,
    RATE_US,
    TOP_UP,
    ACCOUNT
}
