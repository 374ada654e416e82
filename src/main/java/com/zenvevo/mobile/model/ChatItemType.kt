/*
 * Classifies chat messages into four list row kinds, each pairing an adapter view type with a
 * server message type string and a direction. Both getEnumType overloads scan the entries in
 * declaration order and fall back to OUTGOING_TEXT_MESSAGE when nothing matches.
 */
package com.zenvevo.mobile.model

/* Type -> adapterType
    OUTGOING_TEXT_MESSAGE -> 0
    INCOMING_TEXT_MESSAGE -> 1
    INCOMING_IMAGE_MESSAGE -> 2
    INCOMING_BUTTON_MESSAGE -> 3
 */
enum class ChatItemType(val adapterType: Int, val messageType: String, val isOutgoing: Boolean) {
    OUTGOING_TEXT_MESSAGE(0, "plain", true),
    INCOMING_TEXT_MESSAGE(1, "plain", false),
    INCOMING_IMAGE_MESSAGE(2, "image", false),
    INCOMING_BUTTON_MESSAGE(3, "button", false);

    /**
     * True when both kinds share a direction; an unknown adapterType resolves to
     * OUTGOING_TEXT_MESSAGE and so counts as outgoing.
     */
    fun isSameUser(adapterType: Int): Boolean {
        return this.isOutgoing == getEnumType(adapterType).isOutgoing
    }

    companion object {

        fun isOutgoing(sender: String): Boolean {
            return sender == "mobile"
        }

        /**
         * For example, type "image" from "mobile" matches no outgoing entry, so it falls back to
         * OUTGOING_TEXT_MESSAGE.
         */
        fun getEnumType(messageType: String, sender: String): ChatItemType {
            val isOutgoing = isOutgoing(sender)
            for (enumType in values())
                if (isOutgoing == enumType.isOutgoing && messageType == enumType.messageType)
                    return enumType
            return OUTGOING_TEXT_MESSAGE
        }

        fun getEnumType(adapterType: Int): ChatItemType {
            for (enumType in values())
                if (adapterType == enumType.adapterType)
                    return enumType
            return OUTGOING_TEXT_MESSAGE
        }
    }
}
