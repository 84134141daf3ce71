package com.brilanex.asystentsms.model

/**
 * Both fields stay null until set, so readers must handle a missing name or number.
 */
class ContactVO {
    var contactName: String? = null
    var contactNumber: String? = null
}
