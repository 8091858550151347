package com.cleversolutions.basement

import android.os.Handler

/** A delayed action of CASHandler, which can still be cancelled. */
class CASJob internal constructor(private val handler: Handler, internal val action: Runnable) {
    fun cancel() = handler.removeCallbacks(action)
}
