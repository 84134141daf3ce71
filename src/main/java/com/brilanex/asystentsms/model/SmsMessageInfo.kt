/*
 * Tracks one outgoing SMS split into parts. Setting parts resets the countdown, each
 * reportPartSent lowers it, and fail records a reason that overrides success.
 */
package com.brilanex.asystentsms.model

import java.io.Serializable

class SmsMessageInfo : Serializable {
    var id: String? = null
    var parts: Int = 0
        set(value) {
            field = value
            partsToSend = value
        }
    var partsToSend: Int = 0
        private set
    var text: String = ""
    var failMessage: String = ""
        private set
    var phoneNumber: String = ""

    /**
     * Example: setting parts to 3 and then calling reportPartSent three times gives partsToSend 0
     * and isSent true, unless fail was called with non-empty text.
     */
    val isSent: Boolean
        get() = !isFailed && partsToSend == 0

    val isFailed: Boolean
        get() = failMessage.isNotEmpty()

    override fun toString(): String {
        return "SmsMessageInfo{" +
                "ID='" + id + '\'' +
                ", text='" + text + '\'' +
                ", failMessage='" + failMessage + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", parts=" + parts +
                ", partsToSend=" + partsToSend +
                '}'
    }

    fun fail(text: String) {
        failMessage = text
    }

    fun reportPartSent() {
        partsToSend--
    }
}
