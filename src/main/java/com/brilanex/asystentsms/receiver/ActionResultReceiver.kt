/*
 * Turns ResultReceiver results into a typed success or error callback, which runs on the handler
 * passed to the constructor.
 */
package com.brilanex.asystentsms.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.brilanex.asystentsms.Consts

/**
 * Przekazuje otrzymany wynik lub wyjątek
 * do zarejestrowanego callbacku
 */
class ActionResultReceiver<T>(handler: Handler) : ResultReceiver(handler) {

    /**
     * Must be set through setReceiver before any result arrives, because reading an unset lateinit
     * property throws.
     */
    private lateinit var mReceiver: ResultReceiverCallBack<T>

    interface ResultReceiverCallBack<in T> {
        fun onSuccess(data: T)
        fun onError(exception: Exception)
    }

    fun setReceiver(receiver: ResultReceiverCallBack<T>) {
        mReceiver = receiver
    }

    @Suppress("UNCHECKED_CAST")
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode == Consts.RESULT_CODE_OK) {
            // An OK result with no PARAM_RESULT value is dropped, and neither callback is called.
            val result = resultData.getSerializable(Consts.PARAM_RESULT)
            if (result != null) {
                mReceiver.onSuccess(result as T)
            }
        } else {
            mReceiver.onError(resultData.getSerializable(Consts.PARAM_EXCEPTION) as Exception)
        }
    }
}
