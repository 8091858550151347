package com.cleversolutions.internal

import android.util.Log

/** Mediation's own events, written to the log. */
internal class InternalEvents {
    fun logEvent(type: String, event: String) {
        Log.i("CAS", "Event $type: $event")
    }

    companion object {
        val instance = InternalEvents()
    }
}
