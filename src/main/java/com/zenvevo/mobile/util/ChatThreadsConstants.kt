/*
 * String constants for chat threads: a day.month.two-digit-year date pattern, screen keys, sender
 * identifiers and message type names.
 */
package com.zenvevo.mobile.util

object ChatThreadsConstants {
    const val DATE_PATTERN = "dd.MM.yy"
    const val KEY_TOP_UP_SCREEN = "topupScreen"
    const val KEY_ADD_BALANCE_SCREEN = "addBalanceScreen"
    const val KEY_REDEEM_A_CODE_SCREEN = "redeemCodeScreen"
    const val KEY_EARN_SCREEN = "earnTabScreen"
    const val KEY_CALLS_SCREEN = "callsScreen"
    const val SENDER_DASHBOARD = "dashboard"
    const val SENDER_MOBILE = "mobile"
    const val MESSAGE_TYPE_PLAIN = "plain"
    const val MESSAGE_TYPE_IMAGE = "image"
    const val MESSAGE_TYPE_BUTTON = "button"
}
