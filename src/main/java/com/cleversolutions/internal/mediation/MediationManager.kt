/*
 * Holds the mediation state for the process: a cached map of network adapters, test and debug
 * flags, config-derived settings, and impression counters that are kept in CASPrefs. getAdapters
 * builds the map once from AdNetwork.values(), skipping networks named in the "blockNets" extra,
 * so extras should be loaded before the first build. applyConfig then gives each configured
 * provider its app ID, eCPM floors and settings, and initializes early-init adapters. Debug and
 * mute changes are posted to CASHandler and passed to each initialized adapter, and
 * trackImpression updates the in-memory counters and writes them back.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import android.util.Log

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdMessages
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.CASPrefs
import com.cleversolutions.internal.InitBuilder
import com.cleversolutions.internal.Placeholder

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.max
import kotlin.math.roundToLong

internal object MediationManager {

    var isDebugMode = false
        private set
    var testAdMode: Boolean? = null
        private set
    private val counter = AtomicLong()
    /**
     * Stays 0 until applyConfig receives a positive level; zero or negative config values never
     * reset it.
     */
    private var cancelNetLvl = 0

    var impressionDepth = 0
        private set
    var impressionRevenue = 0L
        private set
    /**
     * Fraction of each impression's cpm added to impressionRevenue; applyConfig replaces it from
     * the commission percent.
     */
    var revenueShare = 0.90f
        private set

    var blockList: List<String>? = null
    /**
     * Null until getAdapters builds it and again after initSecondProcess. hasAdapter,
     * setMuteAdSounds and notifyDebugModeChanged read this field directly, so they see no adapters
     * while it is null.
     */
    private var adapters: Map<String, MediationAdapter>? = null

    private val extras = ConcurrentHashMap<String, String>()
    var extraInfo = ""
        private set

    fun loadState(data: InitBuilder, context: Context) {
        // Empty values never overwrite. Extras are merged key by key, so keys from earlier calls
        // survive unless the same key arrives again.
        if (data.extraInfo.isNotEmpty()) {
            extraInfo = data.extraInfo
        }
        if (data.extras.isNotEmpty()) {
            for (extra in data.extras) {
                extras[extra.key] = extra.value
            }
        }
        CASPrefs.getPrefs(context).run {
            impressionDepth = getInt("prefs_impression_depth", 0)
            impressionRevenue = getLong("prefs_impression_revenue", 0L)
        }
        // Runs after the merge so a "blockNets" extra takes effect, but only if the map has not
        // already been built.
        getAdapters()
    }

    fun setMuteAdSounds(mute: Boolean) {
        // The adapter map is read when the posted task runs, not when this is called. An exception
        // from one adapter is logged and the loop moves on to the rest.
        CASHandler.post {
            adapters?.forEach {
                val adapter = it.value
                try {
                    if (adapter.isInitialized) {
                        adapter.onMuteAdSoundsChanged(mute)
                    }
                } catch (e: Throwable) {
                    Log.e("CAS", "Catch Build bidding request ${adapter.net}:${e.javaClass.name}", e)
                }
            }
        }
    }

    fun checkTestAdMode(context: Context, newTestMode: Boolean): Boolean {
        // The first call decides the mode; later calls return the cached value and ignore
        // newTestMode.
        testAdMode?.let {
            return it
        }
        // False is stored here and changes to true only if the device ID is found in the test
        // list.
        testAdMode = newTestMode
        if (newTestMode) {
            return true
        }

        val deviceID = AdMessages.getDeviceID(context)
        // With no device ID the mode stays false for every later call.
        if (deviceID == null) {
            Log.w("CAS", "Get device id failed")
            return false
        }

        val testingDeviceIDs = CAS.settings.testDeviceIDs.iterator()
        while (testingDeviceIDs.hasNext()) {
            if (deviceID == testingDeviceIDs.next()) {
                Log.w("CAS", "Test ads mode is activated because your device is listed for testing.")
                testAdMode = true
                break
            }
        }

        if (testAdMode == true) {
            return true
        }
        Log.i("CAS", AdMessages.getRequestNewAccount(deviceID))
        return false
    }

    fun applyConfig(data: AdsInternalConfig) {
        if (data.cancelNetLvl > 0) {
            this.cancelNetLvl = data.cancelNetLvl
        }
        val commission = data.revenueCommission
        // The commission is a percent: 30 gives a share of 1 - 0.30 = 0.70. Values outside 0..100
        // keep the previous share.
        if (commission in 0..100) {
            this.revenueShare = 1f - (commission / 100f)
        }
        data.actual = true

        // A provider's index in the list is also its index into the per-type eCPM arrays.
        for (i in data.providers.indices) {
            val info = data.providers[i]
            if (info != null) {
                prepareAdapter(info, data, i)
            } else {
                Log.w("CAS", "Create are empty info")
            }
        }

        // This runs only after every provider is prepared; if no map has been built, nothing is
        // initialized.
        adapters?.forEach {
            if (it.value.isEarlyInit) it.value.initialize()
        }
    }

    private fun prepareAdapter(info: ProviderConfig, adsData: AdsInternalConfig, position: Int) {
        // Networks that have no adapter (blocked, disabled, unsupported or failing to create) are
        // skipped. This call may build the map.
        val adapter = getAdapter(info.net) ?: return
        // An app ID already set on the adapter is kept; networks not named here get none from the
        // config.
        if (adapter.appID.isEmpty()) {
            val appID = when (adapter.net) {
                "AppLovin", "MAX" -> adsData.applovin_app_id
                "IronSource" -> adsData.ironsource_app_id
                "AdMob" -> adsData.admob_app_id
                else -> null
            }
            if (appID != null)
                adapter.appID = appID
        }

        // The indices 0, 1 and 2 select bEcpm, iEcpm and rEcpm in applyEcpm.
        for (adType in 0..2) {
            applyEcpm(adapter, adType, adsData, position)
        }
        try {
            adapter.prepareSettings(info)
        } catch (e: Throwable) {
            // Settings errors are swallowed and only logged in debug mode; the eCPM values set
            // above remain.
            if (isDebugMode) {
                Log.d("CAS", "Apply settings [${info.identifier}] with error: $e")
            }
        }
    }

    private fun applyEcpm(adapter: MediationAdapter, adType: Int, adsData: AdsInternalConfig, position: Int) {
        // Ad types: 0 banner, 1 interstitial, 2 rewarded
        val ecpms = when (adType) {
            0 -> adsData.bEcpm
            1 -> adsData.iEcpm
            2 -> adsData.rEcpm
            else -> return
        }
        // If the array is too short for this position, the value is left unchanged. Otherwise max
        // keeps the higher value: an existing 1.5 with a config value of 1.2 stays 1.5.
        if (position < ecpms.size) {
            adapter.adTypeECPM[adType] = max(ecpms[position], adapter.adTypeECPM[adType])
        }
    }

    fun setDebugMode(value: Boolean) {
        // Setting the same value again returns early, so adapters are notified only on a real
        // change.
        if (isDebugMode == value) {
            return
        }
        Log.w("CAS", "Native debug mode changed to $value")
        isDebugMode = value
        CASHandler.post { notifyDebugModeChanged(value) }
    }

    private fun notifyDebugModeChanged(value: Boolean) {
        adapters?.forEach {
            val adapter = it.value
            try {
                if (adapter.isInitialized) {
                    adapter.onDebugModeChanged(value)
                }
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Build bidding request ${adapter.net}:${e.javaClass.name}", e)
            }
        }
    }

    fun initSecondProcess(context: Context) {
        // In a second process, test ads are forced on and debug mode is turned off after this one
        // message.
        testAdMode = true
        if (isDebugMode) {
            Log.d(
                "CAS",
                "Second process initialized!\n" +
                        "The second process could be created by services such as Yandex App Metric.\n" +
                        "The code in the Application.onCreate() method runs for each processes.\n" +
                        "Make sure the third party libraries is only initialized in the main process."
            )
        }
        isDebugMode = false
        for (adapter in getAdapters()) {
            try {
                adapter.value.onInitSecondProcess(context)
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Init second process ${adapter.value.net}:${e.javaClass.name}", e)
            }
        }
        // Dropping the cache makes the next getAdapters call rebuild the map.
        adapters = null
    }

    fun getAdapters(): Map<String, MediationAdapter> {
        adapters?.let {
            return it
        }
        // The block list is split on single spaces and matched exactly against network names.
        val list = getExtra("blockNets")?.split(' ')
        val adapterList = HashMap<String, MediationAdapter>()
        for (net in AdNetwork.values()) {
            if (net.isNotEmpty()) {
                // Blocked networks are left out of the map; they are logged only in debug mode and
                // only when they have a display name.
                if (list != null && list.contains(net)) {
                    val mediationName = AdapterFactory.getDisplayName(net)
                    if (mediationName != null) {
                        if (isDebugMode) {
                            Log.d("CAS", "Create [$mediationName]: Network in black list")
                        }
                    }
                } else {
                    val mediation = AdapterFactory.get(net)
                    // Networks that are disabled or unsupported, or whose createAdapter returns
                    // null, are left out.
                    if (!mediation.isDisabled() && !mediation.isUnsupported()) {
                        val adapter = mediation.createAdapter()
                        if (adapter != null) {
                            adapterList[net] = adapter
                        }
                    }
                }
            }
        }
        if (isDebugMode) {
            val sb = StringBuilder("Create mediation:")
            for (adapter in adapterList) {
                // Entries without a display name are left out of the log. If getVersionAndVerify
                // fails, the entry shows only the name.
                val name = AdapterFactory.getDisplayName(adapter.key) ?: continue
                sb.append("\n - ").append(name).append(": ")
                try {
                    sb.append(adapter.value.getVersionAndVerify())
                } catch (ignored: Throwable) {
                }
            }
            Log.d("CAS", sb.toString())
        }
        // The map is cached without locking.
        adapters = adapterList
        return adapterList
    }

    fun getAdapter(net: String): MediationAdapter? {
        return getAdapters()[net]
    }

    fun hasAdapter(net: String): Boolean {
        // Fyber adapter is registered under the FairBid network
        return adapters?.get(if (net == "Fyber") "FairBid" else net) != null
    }

    fun getExtra(key: String): String? {
        return try {
            extras[key]
        } catch (ignored: Throwable) {
            null
        }
    }

    // One char per known network: '1' when its adapter is available, else '0'
    fun getNetworkMask(): String {
        // Characters follow the order of AdNetwork.values(). With three networks and only the
        // second available, the result is "010".
        val list = getAdapters()
        val nets = AdNetwork.values()
        val chars = CharArray(nets.size)
        var i = 0
        for (net in nets) {
            chars[i++] = if (list[net] == null) '0' else '1'
        }
        return String(chars)
    }

    fun getPlaceholder(): Placeholder? {
        return null
    }

    fun getCancelNetLevel(): Int {
        return cancelNetLvl
    }

    /**
     * The shared instance itself is returned, so callers increment the same counter.
     */
    fun getReqCounter(): AtomicLong {
        return counter
    }

    fun trackImpression(context: Context, cpm: Double) {
        try {
            CASPrefs.getPrefs(context).edit().apply {
                // Depth is incremented on every call, even when cpm is zero or negative.
                putInt("prefs_impression_depth", ++impressionDepth)
                if (cpm > 0) {
                    // With cpm 2.0 and share 0.90, this adds round(2.0 × 0.90 × 1000) = 1800.
                    impressionRevenue += (cpm * revenueShare * 1000.0)
                        .roundToLong()
                    putLong("prefs_impression_revenue", impressionRevenue)
                }
                apply()
            }
        } catch (e: Throwable) {
            // The in-memory depth may already have been incremented when a write failure is logged
            // here.
            Log.e("CAS", "Catch Edit CAS Prefs failed:${e.javaClass.name}", e)
        }
    }

}
