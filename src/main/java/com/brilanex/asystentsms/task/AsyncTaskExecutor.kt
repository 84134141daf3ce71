/*
 * Runs a task in the style of the old AsyncTask. onPreExecute and onPostExecute run on the main
 * thread, while doInBackground runs on a private single daemon thread. publishProgress posts
 * values back to onProgressUpdate on the main thread.
 */
package com.brilanex.asystentsms.task

import android.os.Handler
import android.os.Looper

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class AsyncTaskExecutor<Params, Progress, Result> {

    private var handler: Handler? = null
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        val thread = Thread(runnable)
        thread.isDaemon = true
        thread
    }

    private fun getHandler(): Handler? {
        if (handler == null) {
            synchronized(AsyncTaskExecutor::class.java) { handler = Handler(Looper.getMainLooper()) }
        }
        return handler
    }

    /**
     * Run on UI thread before [.doInBackground]
     */
    protected open fun onPreExecute() {

    }

    /**
     * Run on UI Thread
     *
     * @param value Progress value
     */
    protected open fun onProgressUpdate(value: Progress) {

    }

    protected abstract fun doInBackground(params: Params): Result

    fun publishProgress(value: Progress) {
        getHandler()!!.post { onProgressUpdate(value) }
    }

    protected abstract fun onPostExecute(result: Result)

    fun execute(params: Params) {
        // Posting first makes onPreExecute run on the main thread before the background work is
        // queued.
        getHandler()!!.post {
            onPreExecute()
            executor.execute {
                val result = doInBackground(params)
                getHandler()!!.post { onPostExecute(result) }
                // The executor is shut down after the first run, so each instance serves one
                // execute call, and isCancelled reads true even after normal completion.
                executor.shutdown()
            }
        }
    }

    fun shutDown() {
        executor.shutdownNow()
    }

    val isCancelled: Boolean
        get() = executor.isTerminated || executor.isShutdown

}
