// The example: the app's part, run under Robolectric with the stand-in networks of stubs/.
// It creates the manager, listens to loads, hands in a config with two providers, loads an
// interstitial, shows it, closes it, and prints each step. See the README for the command.
package com.zenvenor.TVHeadEscape3D

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.InitBuilder
import com.cleversolutions.internal.mediation.AdManager
import com.cleversolutions.internal.mediation.MediationManager
import com.cleversolutions.internal.mediation.ProviderConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric supplies the Android classes and loopers, so posted work runs only when a looper is
 * idled.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * Drains the CASHandler looper and then the main looper, three times over, because work on one
     * posts to the other: a network's answer posts back to CASHandler, a dialog shows on the UI
     * thread, and a close posts the next load.
     */
    private fun idle() = repeat(3) {
        shadowOf(CASHandler.handler.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        val manager = AdManager(RuntimeEnvironment.getApplication(), InitBuilder())
        println("Manager created, test ads: ${manager.isDemoAdMode}")
        // Added before the config so that the loads the config starts are heard.
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) = println("$type ad loaded")
            override fun onAdFailedToLoad(type: AdType, error: String) = println("$type ad failed: $error")
        })
        // IronSource bids 3.0, AdMob fills its waterfall entry at 2.0.
        val config = AdsInternalConfig(
            providers = arrayOf(ProviderConfig("IronSource", "bid-unit"), ProviderConfig("AdMob", "waterfall-unit")),
            iEcpm = doubleArrayOf(3.0, 2.0),
            iWaterfall = intArrayOf(0, 1)
        )
        // The new requests take over the old ones on the CASHandler thread, so nothing loads until
        // idle() runs.
        manager.applyConfig(config)
        println("Config applied: IronSource bids, AdMob in the waterfall")
        // Debug mode makes AdManager log each agent's status and cpm under the CAS tag.
        CAS.settings.debugMode = true
        manager.load(AdType.Interstitial)
        idle()
        ShadowLog.getLogsForTag("CAS").filter { "wins" in it.msg }.forEach { println(it.msg) }
        // setup() creates, starts and resumes the activity, so ActivityTracker holds it and the
        // app does not count as paused.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.show(AdType.Interstitial, activity, object : AdCallback {
            override fun onShown(ad: AdStatusHandler) = println("Shown: ${ad.network} won at ${ad.cpm}")
            override fun onShowFailed(message: String) = println("Show failed: $message")
            override fun onClosed() = println("Closed")
        })
        idle()
        // Dismissing the latest dialog closes the shown ad; the next idle() runs the close
        // handling and the reload it posts to CASHandler.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        idle()
        println("Impressions counted: ${MediationManager.impressionDepth}, revenue ${MediationManager.impressionRevenue}")
    }
}
