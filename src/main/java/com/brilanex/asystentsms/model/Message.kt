/*
 * Serializable holder for an SMS phone number, text and send time; toString leaves out the time.
 */
package com.brilanex.asystentsms.model

import java.io.Serializable

class Message(
        var phone: String,
        var text: String,
        var sendTime: String
) : Serializable {

    override fun toString(): String {
        return """
            $phone
            $text
            """.trimIndent()
    }
}
