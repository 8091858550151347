package com.cleversolutions.ads

/** Hears the loads of every ad type of an AdManager. */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: String)
}
