// Stand-in ad networks, not real ones: ad networks are ad services and are not rebuilt here.
// AdapterFactory finds these as it finds any adapter that an app includes. Each answer is computed
// from the input: a provider with an ad unit identifier fills at the eCPM that the config gave the
// adapter for the ad type, one without gets no fill (1001). Showing puts up a plain dialog naming
// the network; dismissing it closes the ad.
package com.cleversolutions.adapters

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.ProviderConfig

open class StandInAdapter(net: String) : MediationAdapter(net) {
    override fun getVersionAndVerify() = "stand-in"

    override fun createAgent(type: AdType, info: ProviderConfig): MediationAgent =
        StandInAgent(net, adTypeECPM[type.ordinal], info.identifier.isNotEmpty())

    override fun onMuteAdSoundsChanged(mute: Boolean) {
        Log.d("CAS", "[$net] muted: $mute")
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        Log.d("CAS", "[$net] debug: $enabled")
    }

    override fun onInitSecondProcess(context: Context) {
        Log.d("CAS", "[$net] second process")
    }
}

/** Fills waterfall entries only. */
class AdMobAdapter : StandInAdapter("AdMob")

/** Bids at its eCPM for the ad type, and starts as soon as the config is applied. */
class IronSourceAdapter : StandInAdapter("IronSource") {
    override val isEarlyInit get() = true

    override fun initBidding(flag: Int, info: ProviderConfig, size: AdSize?): BiddingUnit = object : BiddingUnit(net) {
        override fun bid(done: () -> Unit) {
            cpm = if (info.identifier.isEmpty()) 0.0 else adTypeECPM[Integer.numberOfTrailingZeros(flag)]
            done()
        }

        override fun win(price: Double): MediationAgent = StandInAgent(net, price, true)

        override fun loss(price: Double, winner: String) {
            Log.d("CAS", "[$net] lost to $winner at $price")
        }
    }
}

class StandInAgent(network: String, cpm: Double, private val fills: Boolean) : MediationAgent(network, cpm) {
    override fun load(done: () -> Unit) {
        if (!fills) loadCode = 1001
        done()
    }

    override fun show(activity: Activity, callback: AdCallback) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity).setTitle(network).setMessage("Stand-in ad")
                .setOnDismissListener { callback.onClosed() }.show()
            callback.onShown(this)
        }
    }
}
