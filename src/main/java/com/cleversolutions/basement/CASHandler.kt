package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread

/** The one thread on which mediation's work runs. */
object CASHandler {
    internal val handler by lazy { Handler(HandlerThread("CASHandler").apply { start() }.looper) }
    /** The application, for the network state; the AdManager sets it. */
    internal var context: Context? = null

    fun post(action: () -> Unit) {
        handler.post(action)
    }

    fun post(delay: Long, action: () -> Unit): CASJob {
        val job = CASJob(handler, Runnable(action))
        handler.postDelayed(job.action, delay)
        return job
    }

    fun isNetworkConnected(): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
