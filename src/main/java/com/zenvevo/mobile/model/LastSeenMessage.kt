package com.zenvevo.mobile.model

/**
 * Records who saw which message in a thread.
 */
data class LastSeenMessage(
    val threadId: Long,
    val lastSeenMessageId: Long,
    val whoSawTheMessage: String
)
