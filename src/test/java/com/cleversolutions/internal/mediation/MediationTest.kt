/*
 * Base class for the mediation tests, run under Robolectric. Before each test, it uses reflection
 * to reset the private static state of MediationManager and the shared CAS settings, so that no
 * cache, adapter or counter carries over. start() creates an AdManager and registers the test as a
 * load listener. The AdCallback methods append readable strings to loads and shows, which the
 * tests compare directly. idle() drains the CAS and main loopers, so that posted work finishes
 * before assertions are made.
 */
package com.cleversolutions.internal.mediation

import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.InitBuilder
import com.cleversolutions.internal.content.AdPresenter
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts each test from a fresh MediationManager and settings, and records what the app hears. */
@RunWith(RobolectricTestRunner::class)
abstract class MediationTest : AdCallback, AdLoadCallback {
    val app = RuntimeEnvironment.getApplication()!!
    val loads = ArrayList<String>()
    val shows = ArrayList<String>()

    /**
     * Entries are plain strings, so a shown ad reads like "shown AdMob 2.0".
     */
    override fun onAdLoaded(type: AdType) { loads += "$type loaded" }
    override fun onAdFailedToLoad(type: AdType, error: String) { loads += "$type failed: $error" }
    override fun onShown(ad: AdStatusHandler) { shows += "shown ${ad.network} ${ad.cpm}" }
    override fun onShowFailed(message: String) { shows += "failed: $message" }
    override fun onClosed() { shows += "closed" }

    @Before
    fun reset() {
        // The fields are private and static, so they are opened by reflection and set with a null
        // receiver.
        val field = { name: String -> MediationManager::class.java.getDeclaredField(name).apply { isAccessible = true } }
        // Nulling testAdMode and adapters drops the cached values, so the next start computes them
        // again.
        for ((name, value) in mapOf("testAdMode" to null, "adapters" to null, "isDebugMode" to false, "cancelNetLvl" to 0, "revenueShare" to 0.9f))
            field(name).set(null, value)
        (field("extras").get(null) as MutableMap<*, *>).clear()
        MediationManager.getReqCounter().set(0)
        // CAS.settings outlives each test in the same JVM, so the values the tests change are put
        // back here.
        CAS.settings.run { loadingMode = 0; interstitialInterval = 0; allowInterstitialAdsWhenVideoCostAreLower = false; testDeviceIDs.clear() }
        // Destroys any tracked activity, so a later show cannot reach one left over from another
        // test.
        ActivityTracker.instance.getActivityOrNull()?.let { ActivityTracker.instance.onActivityDestroyed(it) }
        AdPresenter.clear()
    }

    fun start(builder: InitBuilder = InitBuilder()) = AdManager(app, builder).also { it.onAdLoadEvent.add(this) }

    /** Interstitial and rewarded waterfalls of the providers in their order, each at its eCPM. */
    fun config(vararg providers: ProviderConfig, ecpm: DoubleArray, rewarded: Boolean = true) = AdsInternalConfig(
        arrayOf(*providers), iEcpm = ecpm, rEcpm = ecpm, iWaterfall = IntArray(providers.size) { it },
        rWaterfall = IntArray(if (rewarded) providers.size else 0) { it })

    /**
     * Work on one looper can post to the other, so both are drained three times instead of once.
     */
    fun idle() = repeat(3) {
        shadowOf(CASHandler.handler.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
