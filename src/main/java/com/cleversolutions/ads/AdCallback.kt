package com.cleversolutions.ads

/** Hears what becomes of one show of an ad. */
interface AdCallback {
    fun onShown(ad: AdStatusHandler) {}
    fun onShowFailed(message: String) {}
    fun onClosed() {}
}
