/*
 * Tests how MediationManager restores saved state, applies remote configs, decides on test ad mode
 * and passes sound, debug and second-process changes to its adapters. Each test starts from the
 * cleared state that MediationTest.reset sets up, then calls start() to build an AdManager. Later
 * calls go through the static MediationManager members. Adapter reactions are checked by counting
 * log lines under the CAS tag.
 */
package com.cleversolutions.internal.mediation

import android.provider.Settings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.CASPrefs
import com.cleversolutions.internal.InitBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog

class MediationManagerTest : MediationTest() {
    /**
     * Counts exact matches only, so a test can assert that an adapter was notified exactly once,
     * not just at all.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("CAS").count { it.msg == text }

    @Test
    fun loadStateRestoresImpressionsAndBlocksListedNetworks() {
        // The prefs are written synchronously before start, so that loadState can read back the
        // stored depth and revenue.
        CASPrefs.getPrefs(app).edit().putInt("prefs_impression_depth", 3).putLong("prefs_impression_revenue", 500).commit()
        start(InitBuilder(mapOf("blockNets" to "IronSource MAX"), "info"))
        // A second loadState with an empty builder still leaves the extra info and blocked
        // networks from the first start in place.
        MediationManager.loadState(InitBuilder(), app)
        assertEquals(3, MediationManager.impressionDepth)
        assertEquals(500L, MediationManager.impressionRevenue)
        assertEquals("info", MediationManager.extraInfo)
        assertEquals("10000", MediationManager.getNetworkMask())
        assertTrue(MediationManager.hasAdapter("AdMob"))
        assertFalse(MediationManager.hasAdapter("IronSource"))
    }

    @Test
    fun applyConfigKeepsAppIdsRaisesEcpmsAndStartsEarlyInit() {
        val manager = start()
        // An app ID is already set here, so the config's "a" must not overwrite it, while
        // IronSource, which has none, takes "i".
        MediationManager.getAdapter("AdMob")!!.appID = "own"
        val providers = arrayOf<ProviderConfig?>(ProviderConfig("AdMob"), ProviderConfig("IronSource"))
        manager.applyConfig(AdsInternalConfig(providers, iEcpm = doubleArrayOf(2.0, 1.0), cancelNetLvl = 2,
            revenueCommission = 20, admob_app_id = "a", ironsource_app_id = "i"))
        // Lower eCPM and an out-of-range commission: AdMob keeps 2.0, and the share stays 1 -
        // 20/100 = 0.8, as the asserts below expect.
        manager.applyConfig(AdsInternalConfig(providers, iEcpm = doubleArrayOf(1.0), revenueCommission = 101))
        val admob = MediationManager.getAdapter("AdMob")!!
        val ironSource = MediationManager.getAdapter("IronSource")!!
        assertEquals("own", admob.appID)
        assertEquals("i", ironSource.appID)
        assertEquals(2.0, admob.adTypeECPM[1], 0.0)
        assertEquals(1.0, ironSource.adTypeECPM[1], 0.0)
        assertEquals(0.8f, MediationManager.revenueShare, 0.001f)
        assertEquals(2, MediationManager.getCancelNetLevel())
        // IronSource reports early init, so applying the config starts it; AdMob waits.
        assertTrue(ironSource.isInitialized)
        assertFalse(admob.isInitialized)
    }

    @Test
    fun testAdModeComesFromFlagOrListedDeviceAndIsCached() {
        assertFalse(start().isDemoAdMode)
        // The flag passed here is ignored, because the value from start is cached.
        assertFalse(MediationManager.checkTestAdMode(app, true))
        // Clears the cached test mode so that the next start evaluates it again.
        reset()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device")
        CAS.settings.testDeviceIDs.add("device")
        assertTrue(start().isDemoAdMode)
        reset()
        assertTrue(start(InitBuilder(testMode = true)).isDemoAdMode)
    }

    @Test
    fun debugAndMuteReachInitialisedAdaptersOnly() {
        start().applyConfig(AdsInternalConfig(arrayOf(ProviderConfig("IronSource"))))
        CAS.settings.mutedAdSounds = true
        CAS.settings.debugMode = true
        // Setting the same value twice must still log only once.
        CAS.settings.debugMode = true
        // Adapter callbacks are posted to the handlers, so they need draining before the logs are
        // checked.
        idle()
        assertEquals(1, logged("[IronSource] muted: true"))
        assertEquals(1, logged("[IronSource] debug: true"))
        assertEquals(0, logged("[AdMob] muted: true"))
    }

    @Test
    fun secondProcessRunsInTestModeWithoutDebug() {
        // A ":remote" suffix makes this a secondary process, which forces test mode, keeps debug
        // off and calls each adapter's second-process hook.
        ShadowApplication.setProcessName("${app.packageName}:remote")
        CAS.settings.debugMode = true
        assertTrue(start().isDemoAdMode)
        assertFalse(MediationManager.isDebugMode)
        assertEquals(1, logged("[AdMob] second process"))
    }
}
