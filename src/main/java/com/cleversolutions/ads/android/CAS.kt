package com.cleversolutions.ads.android

import com.cleversolutions.internal.mediation.MediationManager

object CAS {
    val settings = Settings()

    class Settings {
        /** Devices that always get test ads. */
        val testDeviceIDs = HashSet<String>()
        /** 5: manual loading mode, where ads load only when the app asks; else they reload by themselves. */
        var loadingMode = 0
        /** A rewarded show with no rewarded ad ready may present a ready interstitial instead. */
        var allowInterstitialAdsWhenVideoCostAreLower = false
        /** Seconds that must pass after an interstitial impression before the next one. */
        var interstitialInterval = 0
        var debugMode: Boolean
            get() = MediationManager.isDebugMode
            set(value) = MediationManager.setDebugMode(value)
        var mutedAdSounds = false
            set(value) {
                field = value
                MediationManager.setMuteAdSounds(value)
            }
    }
}
