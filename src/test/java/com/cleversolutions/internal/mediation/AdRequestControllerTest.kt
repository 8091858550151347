/*
 * Drives AdManager under Robolectric and checks, through the load and show lines the tests record
 * and the stored counters, how a request splits bidders from its waterfall, prices the auction,
 * skips entries, reports failures and decides readiness and shows. All request work is posted to
 * the CASHandler thread, so each step idles the loopers before anything is asserted. The show and
 * close helpers pair a show, or the dismissal of the latest dialog, with that idling.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.net.ConnectivityManager
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdMessages
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.CASPrefs
import com.cleversolutions.lastpagead.LastPageAdContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

class AdRequestControllerTest : MediationTest() {
    private val bidder = ProviderConfig("IronSource", "bid")
    private val admob = ProviderConfig("AdMob", "unit")
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Returns a manager whose config is applied and whose first loads have already run; rewarded
     * is passed on to config.
     */
    private fun loaded(vararg providers: ProviderConfig, ecpm: DoubleArray, rewarded: Boolean = true) =
        start().apply { applyConfig(config(*providers, ecpm = ecpm, rewarded = rewarded)); idle() }

    private fun show(manager: AdManager, type: AdType = AdType.Interstitial) {
        manager.show(type, activity, this)
        idle()
    }

    private fun close() {
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        idle()
    }

    /**
     * The second IronSource provider does not become a second bidding unit, and AdMob alone is
     * left in the waterfall.
     */
    @Test
    fun constructorSplitsBiddersFromWaterfall() {
        val manager = start()
        manager.applyConfig(config(bidder, admob, ProviderConfig("IronSource", "again"), ecpm = DoubleArray(3)))
        val request = manager.getRequest(AdType.Interstitial)!!
        assertEquals(listOf("IronSource"), request.biddingRequest.getUnits().map { it.network })
        assertEquals(listOf(admob), request.waterfallRequest.getProviders())
    }

    /**
     * Three rounds are expected: a 3.0 bid over AdMob's filled 2.0 shows IronSource at 2.1, a 2.0
     * tie goes to AdMob, and with an AdMob entry that has no unit identifier IronSource is shown
     * at 2.0.
     */
    @Test
    fun auctionChargesGapOrSecondPriceAndTiesGoToWaterfall() {
        show(loaded(bidder, admob, ecpm = doubleArrayOf(3.0, 2.0)))
        close()
        reset()
        show(loaded(bidder, admob, ecpm = doubleArrayOf(2.0, 2.0)))
        close()
        reset()
        show(loaded(bidder, ProviderConfig("AdMob"), ecpm = doubleArrayOf(3.0, 2.0)))
        assertEquals(listOf("shown IronSource 2.1", "closed", "shown AdMob 2.0", "closed", "shown IronSource 2.0"), shows)
    }

    @Test
    fun waterfallSkipsEntriesAboveCancelLevelOrUnderTheBid() {
        // AdMob sits at level 2 and the cancel level is 1, so loadFrom skips it (1 is in 1 until
        // 2), nothing loads and code 3 is reported.
        start().applyConfig(AdsInternalConfig(arrayOf(ProviderConfig("AdMob", "unit", 2)), iEcpm = doubleArrayOf(1.0),
            iWaterfall = intArrayOf(0), cancelNetLvl = 1))
        idle()
        assertTrue("Interstitial failed: " + AdMessages.getMessage(3) in loads)
        reset()
        // Once the 3.0 bid raises the request floor through applyFloor, loadFrom skips the AdMob
        // entries whose 2.0 is below it, and only IronSource is shown, at 2.0.
        show(loaded(bidder, ProviderConfig("AdMob"), admob, ecpm = doubleArrayOf(3.0, 2.0, 2.0)))
        assertEquals(listOf("shown IronSource 2.0"), shows)
    }

    @Test
    fun noFillReportsLoadCodeThenRetries() {
        CAS.settings.debugMode = true
        loaded(ProviderConfig("IronSource"), ProviderConfig("AdMob"), ecpm = doubleArrayOf(3.0, 2.0))
        assertTrue("Interstitial failed: No Fill" in loads)
        // Retry 1 waits a tenth of getRetryDelay's 10000 ms, so 1000 ms, and one second of
        // CASHandler time is enough to reach its log line.
        shadowOf(CASHandler.handler.looper).idleFor(Duration.ofSeconds(1))
        assertTrue(ShadowLog.getLogsForTag("CAS").any { it.msg == "Interstitial Automatic request retry 1" })
    }

    /**
     * In manual mode 5, loads before any config record nothing; once the config arrives, the test
     * expects one code 3 failure and then the load.
     */
    @Test
    fun requestBeforeConfigWaitsAndLoadsOnTakeOver() {
        CAS.settings.loadingMode = 5
        val manager = start()
        manager.load(AdType.Interstitial)
        idle()
        assertTrue(loads.isEmpty())
        manager.load(AdType.Interstitial)
        idle()
        manager.applyConfig(config(admob, ecpm = doubleArrayOf(1.0)))
        idle()
        assertEquals(listOf("Interstitial failed: " + AdMessages.getMessage(3), "Interstitial loaded"), loads)
    }

    /**
     * Two loads of the disabled type, one of them straight on the request, give only one 1002
     * failure, and the show fails with the same message.
     */
    @Test
    fun disabledTypeFailsOnceAndDoesNotShow() {
        val manager = loaded(admob, ecpm = doubleArrayOf(1.0), rewarded = false)
        manager.setEnabled(AdType.Interstitial, false)
        manager.load(AdType.Interstitial)
        idle()
        manager.getRequest(AdType.Interstitial)!!.load()
        show(manager)
        val message = AdMessages.getMessage(1002)
        assertEquals(1, loads.count { it == "Interstitial failed: $message" })
        assertEquals(listOf("failed: $message"), shows)
        assertFalse(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun longWaterfallTellsNoFillAtItsLastLevelAndManualModeHoldsIt() {
        CAS.settings.loadingMode = 5
        val entries = Array(6) { if (it < 5) ProviderConfig("AdMob", "", 1) else ProviderConfig("AdMob", "unit", 2) }
        val manager = start()
        manager.applyConfig(config(*entries, ecpm = DoubleArray(6) { 1.0 }, rewarded = false))
        manager.load(AdType.Interstitial)
        idle()
        assertEquals(listOf("Interstitial failed: No Fill"), loads.filter { it.startsWith("Interstitial") })
        assertFalse(manager.isAdReady(AdType.Interstitial))
        // The same request reads as ready as soon as loadingMode is no longer 5.
        CAS.settings.loadingMode = 0
        assertTrue(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun readinessFollowsIntervalRedirectAndLastPage() {
        val manager = loaded(admob, ecpm = doubleArrayOf(1.0), rewarded = false)
        assertTrue(manager.isAdReady(AdType.Interstitial))
        assertFalse(manager.isAdReady(AdType.Rewarded))
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        // A 30 second interval with the clock stamped now blocks the interstitial, yet rewarded
        // then reads as ready through the interstitial redirect.
        CAS.settings.interstitialInterval = 30
        MediationManager.getReqCounter().set(System.currentTimeMillis())
        assertFalse(manager.isAdReady(AdType.Interstitial))
        assertTrue(manager.isAdReady(AdType.Rewarded))
        // Disabling the interstitial takes the redirect away, and last page content makes rewarded
        // ready again.
        manager.setEnabled(AdType.Interstitial, false)
        assertFalse(manager.isAdReady(AdType.Rewarded))
        manager.lastPageAdContent = LastPageAdContent("Own game", "Play it")
        assertTrue(manager.isAdReady(AdType.Rewarded))
    }

    @Test
    fun shownInterstitialClosesCountsImpressionAndBlocksInterval() {
        val manager = loaded(ProviderConfig("AdMob", "unit"), ecpm = doubleArrayOf(2.5))
        show(manager)
        // This second show comes while the first ad is on screen, so it fails with 2002.
        show(manager)
        close()
        CAS.settings.interstitialInterval = 30
        // onShown stamped the interval clock, so with a 30 second interval this show fails with
        // 2001.
        show(manager)
        val failed = listOf(2002, 2001).map { "failed: " + AdMessages.getMessage(it) }
        assertEquals(listOf("shown AdMob 2.5", failed[0], "closed", failed[1]), shows)
        // One load comes from the config and one from the reload that the close posts.
        assertEquals(2, loads.count { it == "Interstitial loaded" })
        assertEquals(1, CASPrefs.getPrefs(app).getInt("prefs_impression_depth", 0))
        // The stored revenue is 900 per 1.0 of cpm, so 2.5 gives 2250.
        assertEquals(2250L, CASPrefs.getPrefs(app).getLong("prefs_impression_revenue", 0))
    }

    @Test
    fun showFailsWithoutActivityOrFillAndWhilePaused() {
        val manager = start()
        manager.show(AdType.Interstitial, null, this)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        manager.show(AdType.Interstitial, controller.get(), this)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        manager.show(AdType.Interstitial, controller.get(), this)
        controller.pause()
        manager.show(AdType.Interstitial, controller.get(), this)
        // The failures come in order: no activity (0), nothing loaded (1001), no network after
        // setActiveNetworkInfo(null) (2), and paused after controller.pause() (2003).
        assertEquals(listOf(0, 1001, 2, 2003).map { "failed: " + AdMessages.getMessage(it) }, shows)
    }

    @Test
    fun rewardedFallsBackToInterstitialThenLastPage() {
        val manager = loaded(admob, ecpm = doubleArrayOf(1.0), rewarded = false)
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        // With no rewarded ad loaded, the interstitial AdMob ad is shown for the rewarded request.
        show(manager, AdType.Rewarded)
        close()
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = false
        manager.lastPageAdContent = LastPageAdContent("Own game", "Play it")
        // With the redirect off, LastPageAdPresenter shows its dialog, titled with the type name
        // and headline.
        show(manager, AdType.Rewarded)
        assertEquals("Rewarded: Own game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(listOf("shown AdMob 1.0", "closed", "shown LastPageAd 0.0"), shows)
        // Both shows count as impressions, but the last page ad's 0.0 cpm adds no revenue, so only
        // AdMob's 1.0 gives 900.
        assertEquals(2, MediationManager.impressionDepth)
        assertEquals(900L, MediationManager.impressionRevenue)
    }
}
