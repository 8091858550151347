/*
 * Builds one ad request from two sources for a single ad type: a bidding request of per-network
 * units and a waterfall of provider configs. Both are filtered out of the remote provider list by
 * the indexes in waterfallData. load() checks the manager and starts both sources, and they report
 * back through selectWinner(), which acts only once both are ready. selectWinner() then either
 * applies the bidding winner or keeps the waterfall agent and reports the load through reset().
 * The state field decides which loaded or failed event reaches the manager's onAdLoadEvent
 * listeners, so an outcome is not announced again until the state changes. The manager is held
 * weakly, and most calls do nothing while it is unset.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.AdMessages
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.InternalEvents
import com.cleversolutions.internal.bidding.BiddingRequest
import com.cleversolutions.internal.content.AdPresenter
import com.cleversolutions.lastpagead.LastPageAdPresenter
import java.lang.ref.WeakReference

internal open class AdRequestController(
    type: AdType,
    remoteData: AdsInternalConfig,
    waterfallData: IntArray,
    adSize: AdSize?
) {

    val adType: AdType = type
    /**
     * Grows by one for each automatic retry scheduled in onLoadError() and scales its delay;
     * reset() sets it back to 0.
     */
    private var retryCount = 0
    /**
     * Pending delayed retry. It is cancelled at the start of load(), in reset(), and on the old
     * request in takeOver(), so at most one retry is queued.
     */
    private var requestJob: CASJob? = null
    /**
     * Highest price passed to applyFloor() since the last load() or selectWinner(); both set it
     * back to 0.0, and applyFloor() only raises it.
     */
    var priceFloor = 0.0
        private set
    /**
     * One of the STATE_* constants. It guards the one-time loaded and failed broadcasts and marks
     * a load that is waiting for network initialization.
     */
    private var state = STATE_NONE
    /**
     * Last activity passed to show(). The weak reference lets the activity be collected even
     * though the controller outlives it.
     */
    var activityRef = WeakReference<Activity>(null)
    private var manager: WeakReference<AdManager>? = null

    internal val biddingRequest: BiddingRequest
    internal val waterfallRequest: WaterfallRequest
    open val typeName: String
        get() = adType.name

    init {
        val providers = remoteData.providers
        // Used only in log messages; the banner size is appended when one is given.
        val requestTypeName = if (adSize == null) adType.name else adType.name + adSize

        val bidNetworks =
            mutableListOf<BiddingUnit>()
        if (remoteData.actual) {
            for (index in waterfallData) {
                // Indexes past the end of the provider list and null entries are skipped in both
                // passes.
                if (index > providers.lastIndex) continue
                val settings = providers[index] ?: continue
                // Keeps at most one bidding unit per network, using the name mapping in
                // containsNetwork().
                if (bidNetworks.containsNetwork(settings.net)) continue
                val adapter = MediationManager.getAdapter(settings.net) ?: continue
                // Adapters in state 5 are left out of bidding here and out of the waterfall in the
                // second pass.
                if (adapter.state == 5)
                    continue
                try {
                    // A null unit adds nothing, so that network is not in bidNetworks and can
                    // still enter the waterfall below.
                    val unit = adapter.initBidding(adType.toFlag(), settings, adSize)
                    if (unit != null)
                        bidNetworks.add(unit)
                } catch (ignored: NotImplementedError) {
                    if (MediationManager.isDebugMode)
                        Log.d("CAS", requestTypeName + " [" + settings.net + "] Bidding not implemented")
                } catch (ex: Throwable) {
                    Log.e("CAS", requestTypeName + " [" + settings.net + "] " + ex)
                }
            }
        }

        var notifyLvl = 0

        val waterfallNetworks = ArrayList<ProviderConfig>(5)
        if (remoteData.actual) {
            for (index in waterfallData) {
                try {
                    if (index > providers.lastIndex) continue
                    val settings = providers[index] ?: continue
                    // Skip network added to Bidding
                    if (bidNetworks.containsNetwork(settings.net))
                        continue

                    val adapter = MediationManager.getAdapter(settings.net) ?: continue
                    // validateBeforeInit() runs before the state-5 check, so that check sees
                    // whatever state the validation leaves.
                    if (adapter.state == 1) {
                        // Init before removing from waterfall
                        adapter.validateBeforeInit()
                    }
                    if (adapter.state == 5)
                        continue
                    if (settings.lvl > notifyLvl)
                        notifyLvl = settings.lvl
                    waterfallNetworks.add(settings)
                } catch (ex: Throwable) {
                    Log.e(
                        "CAS",
                        "Catch " + requestTypeName + ":" + ex.javaClass.name,
                        ex
                    )
                }
            }
        }
        // Forced to 0 for Rewarded or when fewer than 6 providers made it into the waterfall. For
        // example, 5 providers with lvl up to 3 still give 0.
        if (adType == AdType.Rewarded || waterfallNetworks.size < 6)
            notifyLvl = 0
        // The sources get only a weak reference to this controller, so they do not keep it alive.
        val requestRef = WeakReference<AdRequestController>(this)
        
        // Banners shorter than 50 get an empty unit array and do no bidding.
        biddingRequest = if (adSize != null && adSize.height < 50) {
            // No bidding for banners shorter than 50
            BiddingRequest(adType, emptyArray(), requestRef)
        } else {
            val units = bidNetworks.toMutableList()
            // Removes every unit whose network already appeared earlier in the list. For units
            // with networks [X, Y, X], the third one's first match is index 0, not 2, so it is
            // dropped.
            units.removeAll { unit ->
                // Keep only the first unit of each network
                val duplicate = bidNetworks.indexOfFirst { it.network == unit.network } != bidNetworks.indexOf(unit)
                if (duplicate && MediationManager.isDebugMode)
                    Log.d("CAS", requestTypeName + " [" + unit.network + "] Bidding duplicate skipped")
                duplicate
            }
            BiddingRequest(adType, units.toTypedArray(), requestRef)
        }
        waterfallRequest =
            WaterfallRequest(adType, waterfallNetworks, notifyLvl, requestRef)
        // Having no source is only logged here; load() reports it or waits for initialization.
        if (bidNetworks.isEmpty() && waterfallNetworks.isEmpty()) {
            if (MediationManager.isDebugMode)
                Log.d("CAS", requestTypeName + " Prepare plug")
        } else {
            if (MediationManager.isDebugMode)
                Log.d("CAS", requestTypeName + " Init Bidding[" + biddingRequest.getUnits().size + "] and Waterfall[" + waterfallNetworks.size + "] networks")
        }
    }

    fun setManager(manager: WeakReference<AdManager>?) {
        this.manager = manager
    }

    internal fun getManager(): AdManager? {
        return manager?.get()
    }

    /**
     * Cancels any queued retry, clears the retry count and sends the loaded event, which
     * notifyLoaded() suppresses if already loaded or no-fill.
     */
    internal open fun reset() {
        requestJob?.cancel()
        requestJob = null
        retryCount = 0
        notifyLoaded()
    }

    /**
     * Empties the old request's sources and detaches its manager, so its late callbacks reach no
     * listener. A new load starts right away if the old one was waiting for initialization;
     * otherwise it starts only outside loading mode 5.
     */
    internal open fun takeOver(oldRequest: AdRequestController) {
        oldRequest.biddingRequest.clear()
        oldRequest.waterfallRequest.clear()
        oldRequest.requestJob?.cancel()
        oldRequest.requestJob = null
        oldRequest.manager = null
        if (oldRequest.state == STATE_WAIT_INIT) {
            load()
        } else if (CAS.settings.loadingMode != 5) {
            // 5: manual loading mode
            load()
        }
    }

    /**
     * Checks run in order: disabled manager, no sources, then start. A disabled manager sends the
     * 1002 message once and enters STATE_ERROR. With no sources, demo mode fails with 3 at once.
     * Otherwise the first call only starts waiting, and a second call made while waiting reports
     * error 3 and then returns to STATE_WAIT_INIT.
     */
    internal fun load() {
        requestJob?.cancel()
        requestJob = null
        val manager = getManager() ?: return
        if (!manager.isEnabled(adType)) {
            logw("Request was rejected due to a disabled manager.")
            if (state != STATE_ERROR) {
                state = STATE_ERROR
                val message = AdMessages.getMessage(1002)
                var node = manager.onAdLoadEvent.root
                while (node != null) {
                    // The next node is saved before the listener runs, and each listener's
                    // exception is caught, so one listener cannot stop the others from being
                    // called.
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(adType, message)
                    } catch (e: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", e)
                    }
                    node = next
                }
            }
            return
        } else if (waterfallRequest.getProviders().isEmpty() &&
            biddingRequest.getUnits().isEmpty()) {
            // To report that no one network can to load ads
            if (manager.isDemoAdMode) {
                onLoadError(3)
            } else {
                if (state == STATE_WAIT_INIT) {
                    onLoadError(3)
                } else {
                    // Wait for network initialization
                    logd("The request is pending until the initialization is complete.")
                }
                state = STATE_WAIT_INIT
            }
            return
        }

        // The floor from an earlier round is dropped before both sources start.
        priceFloor = 0.0
        biddingRequest.start(this)
        waterfallRequest.start(this)
    }

    /**
     * Returns the state to NONE, which re-arms the one-time broadcasts; a request waiting for
     * initialization keeps that state.
     */
    internal fun clearPending() {
        if (state == STATE_WAIT_INIT) return
        state = STATE_NONE
    }

    internal open fun loadAuto() {
        // 5: manual loading mode
        if (CAS.settings.loadingMode != 5) {
            load()
        }
    }

    /**
     * Unlike onLoadError(), this sets STATE_NO_FILL and broadcasts the 1001 message on every call.
     * Without a manager it only changes the state.
     */
    internal fun notifyNoFill() {
        state = STATE_NO_FILL
        val message = AdMessages.getMessage(1001)
        var node = getManager()?.onAdLoadEvent?.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdFailedToLoad(adType, message)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched SafeEvent", e)
            }
            node = next
        }
    }

    /**
     * Returns early until both sources are ready, so whichever finishes last makes the choice. For
     * example, a bid of 2.0 against a waterfall cpm of 1.0 wins at 1.0 + (2.0 - 1.0) * 0.1 = 1.1.
     * A bid of 0, or one not above the waterfall price, falls through to the waterfall.
     */
    internal fun selectWinner() {
        if (!biddingRequest.isReady()) {
            // Request still in progress
            logd("Wait of Bidding request")
            return
        } else if (!waterfallRequest.isReady()) {
            // Request still in progress
            logd("Wait of Waterfall request")
            return
        }
        priceFloor = 0.0
        val biddingUnit = biddingRequest.getBestUnit()
        val waterfallAgent = waterfallRequest.getAgent()

        if (biddingUnit != null) {
            val bidPrice = biddingUnit.cpm
            if (waterfallAgent == null) {
                // Bidding wins because Waterfall has no fill
                logd("Bidding wins with price " + AdMessages.formatPrice(bidPrice))

                // With no waterfall fill there is no price to beat, so the waterfall request
                // derives the applied price from the bid.
                biddingRequest.applyWinner(
                    biddingUnit,
                    waterfallRequest.adjustedPrice(bidPrice)
                )
                return
            }

            val loadedECPM = waterfallAgent.cpm
            if (bidPrice > 0 && loadedECPM < bidPrice) {
                // Bidding wins with price
                logd("Bidding wins with price " + AdMessages.formatPrice(bidPrice) + ", Waterfall " + AdMessages.formatPrice(loadedECPM))

                biddingRequest.applyWinner(
                    biddingUnit,
                    loadedECPM + (bidPrice - loadedECPM) * 0.1
                )
                return
            }
        }

        if (waterfallAgent != null) {
            val loadedECPM = waterfallAgent.cpm
            if (biddingUnit != null) {
                logd(
                    "Waterfall wins with price " + AdMessages.formatPrice(loadedECPM) +
                    ", Bidding " + AdMessages.formatPrice(biddingUnit.cpm)
                )
            } else {
                // Waterfall wins because Bidding has no fill
                logd("Waterfall wins with price " + AdMessages.formatPrice(loadedECPM))
            }

            // Bidding learns the price and network that beat it; reset() then sends the loaded
            // event.
            biddingRequest.notifyLoss(loadedECPM, waterfallAgent.network)
            reset()
            return
        }

        logd("Bidding and Waterfall No Fill")
        // Picks the highest load code among non-null waterfall agents. For example, codes 0 and 2
        // give 2, and no codes at all give error 3.
        var maxLoadCode = -1
        for (agent in waterfallRequest.getAgents()) {
            if (agent != null && maxLoadCode < agent.loadCode)
                maxLoadCode = agent.loadCode
        }
        if (maxLoadCode < 0) {
            onLoadError(3)
        } else {
            onLoadError(maxLoadCode)
        }
    }

    fun notifyAgentStatus(agent: AdStatusHandler) {
        getManager()?.notifyAgentStatus(agent)
    }

    /**
     * The floor only rises: with a floor of 0.5, applying 0.3 leaves 0.5.
     */
    fun applyFloor(price: Double, loaded: Boolean) {
        if (priceFloor < price) {
            priceFloor = price
            logd("Apply request floor " + AdMessages.formatPrice(price))
        }
    }

    /**
     * Also returns when the state is STATE_NO_FILL, so a no-fill is not overwritten by a loaded
     * event until the state is reset. The state is set before the manager check, so it changes
     * even when no listener is reached.
     */
    private fun notifyLoaded() {
        if (state == STATE_LOADED || state == STATE_NO_FILL)
            return
        state = STATE_LOADED
        val manager = getManager() ?: return
        var node = manager.onAdLoadEvent.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdLoaded(adType)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched SafeEvent", e)
            }
            node = next
        }
    }

    /**
     * When the manager has last-page content, a failure is reported as loaded, because show() can
     * fall back to that content.
     */
    internal open fun onLoadError(errorCode: Int) {
        val manager = getManager() ?: return
        // Can show impression ads only if the lastPageAdContent exist.
        if (manager.lastPageAdContent == null) {
            // The failure event is sent once: STATE_ERROR and STATE_NO_FILL hold it until
            // clearPending() returns the state to NONE.
            if (state != STATE_ERROR && state != STATE_NO_FILL) {
                state = STATE_ERROR
                val message = AdMessages.getMessage(errorCode)
                var node = manager.onAdLoadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(adType, message)
                    } catch (e: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", e)
                    }
                    node = next
                }
            }
        } else {
            notifyLoaded()
        }

        // 5: manual loading mode
        if (CAS.settings.loadingMode != 5) {
            // A retry is scheduled only if some waterfall agent or bidding unit exists. The delay
            // grows linearly: for a base of 10000 the retries wait 1000, 2000, then 3000 ms.
            if (waterfallRequest.getAgents().isNotEmpty() || biddingRequest.getUnits().isNotEmpty()) {
                val requestRef = WeakReference(this)
                requestJob?.cancel()
                retryCount++
                val delay = AdMessages.getRetryDelay() / 10 * retryCount
                logd("Wait of automatic request after $delay millis")
                // The job holds the controller weakly and goes through loadAuto(), so the loading
                // mode is checked again when the retry runs.
                requestJob = CASHandler.post(delay) {
                    requestRef.get()?.let {
                        logd("Automatic request retry $retryCount")
                        it.loadAuto()
                    }
                }
            }
        }
    }

    /**
     * Bidding is preferred only when its top unit's cpm is strictly higher than the waterfall
     * agent's, with a missing agent counting as 0.0. A bidding unit whose agent is null falls back
     * to the waterfall. The chosen bidding unit is always taken out of its request, but a
     * waterfall agent is removed only when freeAgent is true.
     */
    internal fun takeAgent(freeAgent: Boolean): MediationAgent? {
        val loadedAgent = waterfallRequest.getAgent()
        val biddingUnit = biddingRequest.getTopUnit()
        if (biddingUnit != null && (loadedAgent?.cpm ?: 0.0) < biddingUnit.cpm) {
            val agent = biddingUnit.agent
            if (agent != null) {
                biddingRequest.takeUnit(biddingUnit)
                return agent
            }
        }
        if (loadedAgent != null) {
            if (freeAgent) {
                waterfallRequest.removeAgent(loadedAgent)
            }
            return loadedAgent
        }
        return null
    }

    /**
     * Returns true when something is ready to show: last-page content, a waterfall agent, a top
     * bidding unit, or, for Rewarded with the interstitial option on, an interstitial request that
     * passes its own check without the interval test.
     */
    internal fun canLoad(applyLoadMode: Boolean, applyInterval: Boolean): Boolean {
        val manager = getManager()
        if (manager == null || !manager.isEnabled(adType)) return false

        // Want to know if we can call Load() to load an ad
        if (applyLoadMode && state == STATE_NO_FILL &&
            CAS.settings.loadingMode == 5)
            return false

        // Will not request an ad when it is blocked by interval
        if (applyInterval && isIntervalBlocked()) return false

        if (manager.lastPageAdContent != null ||
            waterfallRequest.getAgent() != null ||
            biddingRequest.getTopUnit() != null) return true
        if (adType == AdType.Rewarded &&
            CAS.settings.allowInterstitialAdsWhenVideoCostAreLower) {
            val interstitialRequest = manager.getRequest(AdType.Interstitial)
            if (interstitialRequest != null && interstitialRequest.canLoad(
                    applyLoadMode = true,
                    applyInterval = false
                )
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Checks run in this order: activity, manager enabled, interval, another ad already
     * displaying, app paused. Each failed check reports its own code through the presenter. After
     * that it tries a loaded agent, then the Interstitial redirect, then last-page content. With
     * none of these, the no-fill code is reported when the device is online and code 2 otherwise.
     */
    fun show(
        activity: Activity?, callback: AdCallback,
        applyInterval: Boolean
    ) {
        val lastActivity: Activity?
        if (activity != null) {
            activityRef = WeakReference(activity)
            lastActivity = activity
        } else {
            // Without an explicit activity, it uses the remembered one and then the tracker's
            // current activity.
            lastActivity = activityRef.get()
                ?: ActivityTracker.instance.getActivityOrNull()
        }
        val presentation = AdPresenter(this, callback)

        if (lastActivity == null) {
            Log.e("CAS", typeName + "Activity to present ads are lost.")
            presentation.notifyError(0)
            return
        }
        val manager = getManager()
        // Ad show prevented if Manager was disabled
        if (manager == null || !manager.isEnabled(adType)) {
            presentation.notifyError(1002)
            return
        }
        // Ad show prevented if time between is too low
        if (applyInterval && isIntervalBlocked()) {
            presentation.notifyError(2001)
            return
        }
        // Check that ad presenting is not in progress
        if (AdPresenter.isDisplaying()) {
            presentation.notifyError(2002)
            InternalEvents.instance.logEvent(
                adType.name,
                "Displayed:" + AdPresenter.getDisplayedName()
            )
            return
        } else if (ActivityTracker.instance.isAppPaused()) {
            presentation.notifyError(2003)
            InternalEvents.instance.logEvent(adType.name, "AppPaused")
            return
        }
        val ad = takeAgent(false)
        if (ad != null) {
            presentation.presentAgent(ad)
            return
        }
        // Waterfall and Bidding is null
        // Case when need Interstitial ad instead Rewarded
        if (adType == AdType.Rewarded &&
            CAS.settings.allowInterstitialAdsWhenVideoCostAreLower &&
            manager.isEnabled(AdType.Interstitial)
        ) {
            val interstitialRequest = manager.getRequest(AdType.Interstitial)
            if (interstitialRequest != null) {
                logd("Ad not ready. But impression redirected to Interstitial Ad")
                // The redirected show skips the interval check and reuses the remembered activity.
                interstitialRequest.show(
                    activityRef.get(),
                    callback, false
                )
                return
            }
        }
        // We don't have any loaded Ad's anymore.
        // Fall back to the last page ad content.
        val content = manager.lastPageAdContent
        if (content != null) {
            presentation.presentLastPage(LastPageAdPresenter(content, waterfallRequest))
            return
        }
        logd("Show Failed. Ad are not ready to show.")
        AdPresenter.clear()
        // Actual ad not loaded and no fill if device has network
        if (CASHandler.isNetworkConnected()) {
            InternalEvents.instance.logEvent(adType.name, "NoFill")
            presentation.notifyError(1001)
        } else {
            InternalEvents.instance.logEvent(adType.name, "NoNet")
            presentation.notifyError(2)
        }
    }

    /**
     * Only Interstitial is limited. For example, with a 30 s interval, a counter value of 100000
     * ms and a current time of 120000 ms, 130000 > 120000 blocks the request.
     */
    private fun isIntervalBlocked(): Boolean {
        if (adType != AdType.Interstitial) return false
        val interval = CAS.settings.interstitialInterval
        return interval > 0 && MediationManager.getReqCounter()
            .get() + interval * 1000L > System.currentTimeMillis()
    }

    fun logd(message: String) {
        if (MediationManager.isDebugMode)
            Log.d("CAS", typeName + " " + message)
    }

    fun logw(message: String) {
        Log.w("CAS", typeName + " " + message)
    }

    /**
     * Two provider names are first translated to the names their bidding units use, so the same
     * network is matched under either name.
     */
    private fun MutableList<BiddingUnit>.containsNetwork(network: String): Boolean {
        var networkId = network
        if (networkId == "AppLovin") networkId = "MAX"
        else if (networkId == "Fyber") networkId = "FairBid"
        for (unit in this) {
            if (unit.network == networkId)
                return true
        }
        return false
    }

    /**
     * Values of the state field; only STATE_WAIT_INIT survives clearPending().
     */
    companion object {
        const val STATE_NONE = 0
        const val STATE_LOADED = 1
        const val STATE_ERROR = 2
        const val STATE_NO_FILL = 3
        const val STATE_WAIT_INIT = 4
    }
}
