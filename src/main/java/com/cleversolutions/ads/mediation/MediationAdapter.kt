package com.cleversolutions.ads.mediation

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.internal.mediation.ProviderConfig

/**
 * The bridge to one ad network; AdapterFactory creates one for each network whose adapter the app
 * includes. state: 1 not initialised, 0 initialised, 5 unusable.
 */
abstract class MediationAdapter(val net: String) {
    var appID = ""
    /** eCPM of this network by ad type: 0 banner, 1 interstitial, 2 rewarded. */
    val adTypeECPM = DoubleArray(3)
    var state = 1
        private set
    val isInitialized get() = state == 0
    /** Started as soon as the config is applied, not on its first request. */
    open val isEarlyInit get() = false

    fun initialize() {
        if (state == 1) state = 0
    }

    /** Verifies the network's SDK and starts it; a network that fails the check becomes unusable. */
    fun validateBeforeInit() {
        try {
            getVersionAndVerify()
            initialize()
        } catch (e: Throwable) {
            Log.e("CAS", "Verify [$net] failed: $e")
            state = 5
        }
    }

    /** The network SDK's version; throws when the SDK can't be used. */
    abstract fun getVersionAndVerify(): String

    /** Takes the settings of a provider of this network before the network starts. */
    open fun prepareSettings(info: ProviderConfig) {}

    open fun onMuteAdSoundsChanged(mute: Boolean) {}

    open fun onDebugModeChanged(enabled: Boolean) {}

    open fun onInitSecondProcess(context: Context) {}

    /** The unit of the provider in the auction for the types in flag; NotImplementedError without bidding. */
    open fun initBidding(flag: Int, info: ProviderConfig, size: AdSize?): BiddingUnit? =
        throw NotImplementedError()

    /** The agent that loads the provider's ad in the waterfall. */
    abstract fun createAgent(type: AdType, info: ProviderConfig): MediationAgent
}
