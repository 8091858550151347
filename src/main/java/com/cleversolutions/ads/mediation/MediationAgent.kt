package com.cleversolutions.ads.mediation

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.internal.AdMessages

/** Loads and shows one ad of its network. */
abstract class MediationAgent(override val network: String, override val cpm: Double) : AdStatusHandler {
    /** 0 while loading and once loaded; else the AdMessages code of the failed load. */
    var loadCode = 0
    override val status get() = if (loadCode == 0) "Loaded" else AdMessages.getMessage(loadCode)

    /** Loads the ad, sets loadCode when that failed, and then calls done. */
    abstract fun load(done: () -> Unit)

    /** Shows the loaded ad and reports to callback. */
    abstract fun show(activity: Activity, callback: AdCallback)
}
