package com.cleversolutions.internal

import android.content.Context
import android.provider.Settings
import java.util.Locale

internal object AdMessages {
    /** The device's Android ID, or null when it has none. */
    fun getDeviceID(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    fun getRequestNewAccount(id: String) =
        "To get test ads on this device, add \"$id\" to CAS.settings.testDeviceIDs"

    fun getMessage(code: Int) = when (code) {
        0 -> "Activity to present ads are lost"
        2 -> "No internet connection detected"
        3 -> "No one network can load ads"
        1001 -> "No Fill"
        1002 -> "Manager is disabled for this ad type"
        2001 -> "The interval between impressions has not passed"
        2002 -> "Another ad is already on screen"
        2003 -> "The application is paused"
        else -> "Internal error $code"
    }

    fun formatPrice(price: Double) = String.format(Locale.US, "%.3f", price)

    /** Base delay of the automatic retry in millis: retry n waits a tenth of it n times. */
    fun getRetryDelay() = 10_000L
}
