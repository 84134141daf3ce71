package com.brilanex.asystentsms

interface Consts {
    companion object {
        // API parameters
        const val API_URL = "http://api.example/smsapi/"
        const val VALIDATE = "validate"
        const val UPDATE = "update"
        const val LIST = "list"
        const val UUID = "uuid"
        const val STATUS = "status"
        /**
         * Same value as UPDATE, so the two cannot be told apart by their string.
         */
        const val UPDATE_STATUS = "update"
        /**
         * USERNAME, PASSWORD and VALID_UNTIL name both preference keys and intent extras in
         * LoginActivity; changing their values orphans credentials already saved.
         */
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val CODE = "code"
        const val TEXT = "text"
        const val PHONE = "phone"
        const val VERSION = "version"

        // Update interval
        const val SYNC_INTERVAL = "sync_interval"

        // Worker tags
        const val ONETIME_WORK_TAG = "brilanex_sms_worker_loop"
        const val STARTER_WORK_TAG = "brilanex_sms_worker"

        // Intent parameter names
        const val RESULT_RECEIVER = "resultReceiver"
        const val PARAM_RESULT = "result"
        const val PARAM_EXCEPTION = "exception"

        // Notification channel
        const val CHANNEL_NAME = "brilanex_asystent_sms"

        // Result codes
        const val RESULT_CODE_OK = 1100
        const val RESULT_CODE_ERROR = 1200

        // Settings
        const val PREFERENCES = "preferences"
        const val IGNORE_BATTERY_OPTIMIZATION = "ignore_battery_optimization"
        const val SEND_TIME = "send_time"
        const val SYNC = "sync"
        const val LOGGED_IN = "loggedIn"
        /**
         * Saved in preferences as epoch milliseconds (Long), but sent as a Date in the
         * MainActivity intent extra.
         */
        const val VALID_UNTIL = "validUntil"
        const val CURRENT_VERSION = "currentVersion"

        // Action types
        const val LOAD = "load"
        const val REFRESH = "refresh"
        const val GET_MESSAGES = "get"
        const val SENT = "sent"

        // GET parameters
        const val OFFSET = "offset"
        /**
         * The query parameter is sent as "count", not "limit".
         */
        const val LIMIT = "count"
        const val METHOD = "method"
    }
}
