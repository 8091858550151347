package com.cleversolutions.internal.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.AdMessages
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.InitBuilder
import com.cleversolutions.lastpagead.LastPageAdContent
import java.lang.ref.WeakReference

/**
 * The start of mediation: the app creates it, hands in each config that comes from the server, and
 * loads and shows each ad type through it. Until the first config, each request waits for it.
 * Requests load on the CASHandler thread, so no answer of a network is heard before both sides of
 * the load have started.
 */
class AdManager(context: Context, builder: InitBuilder) {
    val onAdLoadEvent = SafeEvent<AdLoadCallback>()
    var isDemoAdMode = false
        private set
    /** The app's own ad, shown when no network has one. */
    var lastPageAdContent: LastPageAdContent? = null
    private var enabledTypes = AdType.values().sumOf { it.toFlag() }
    private val requests = arrayOfNulls<AdRequestController>(AdType.values().size)

    init {
        val app = context.applicationContext as Application
        CASHandler.context = app
        app.registerActivityLifecycleCallbacks(ActivityTracker.instance)
        if (Application.getProcessName() != app.packageName) {
            MediationManager.initSecondProcess(app)
        } else {
            MediationManager.loadState(builder, app)
        }
        isDemoAdMode = MediationManager.checkTestAdMode(app, builder.testMode)
        createRequests(AdsInternalConfig())
    }

    /** Applies a config from the server: new requests take over the old ones. */
    fun applyConfig(config: AdsInternalConfig) {
        MediationManager.applyConfig(config)
        createRequests(config)
    }

    private fun createRequests(config: AdsInternalConfig) {
        for (type in AdType.values()) {
            val order = when (type) {
                AdType.Banner -> config.bWaterfall
                AdType.Interstitial -> config.iWaterfall
                AdType.Rewarded -> config.rWaterfall
            }
            val size = if (type == AdType.Banner) AdSize(320, 50) else null
            val request = AdRequestController(type, config, order, size)
            request.setManager(WeakReference(this))
            val old = requests[type.ordinal]
            requests[type.ordinal] = request
            CASHandler.post { if (old == null) request.loadAuto() else request.takeOver(old) }
        }
    }

    fun load(type: AdType) {
        val request = getRequest(type) ?: return
        CASHandler.post {
            request.clearPending()
            request.load()
        }
    }

    fun isAdReady(type: AdType) = getRequest(type)?.canLoad(applyLoadMode = true, applyInterval = true) == true

    fun show(type: AdType, activity: Activity?, callback: AdCallback) {
        getRequest(type)?.show(activity, callback, true)
    }

    fun isEnabled(type: AdType) = enabledTypes and type.toFlag() != 0

    fun setEnabled(type: AdType, enabled: Boolean) {
        enabledTypes = if (enabled) enabledTypes or type.toFlag() else enabledTypes and type.toFlag().inv()
    }

    internal fun getRequest(type: AdType) = requests[type.ordinal]

    fun notifyAgentStatus(agent: AdStatusHandler) {
        if (MediationManager.isDebugMode) {
            Log.d("CAS", "[${agent.network}] ${agent.status}, cpm ${AdMessages.formatPrice(agent.cpm)}")
        }
    }
}
