/*
 * Stands between one show and the app's AdCallback: it finds an activity and shows the agent with
 * itself as the callback. When the ad is shown, it records an impression at the ad's cpm and, for
 * an interstitial, stamps the interval clock. When the ad closes, it removes the agent from the
 * waterfall and posts the next automatic load. The companion's displayed name is shared by all
 * presenters and marks an ad on screen from just before the show until it fails or closes.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.AdMessages
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.MediationManager
import com.cleversolutions.lastpagead.LastPageAdPresenter

/** Presents one ad of a request and reports to the app's callback. */
internal class AdPresenter(
    private val request: AdRequestController,
    private val callback: AdCallback
) : AdCallback {
    private var agent: MediationAgent? = null
    private var activity: Activity? = null

    fun notifyError(code: Int) = callback.onShowFailed(AdMessages.getMessage(code))

    fun presentAgent(agent: MediationAgent) {
        // The request's own activity comes first, then the tracked one; with neither, the show
        // fails with code 0 and the agent is never shown.
        val activity = request.activityRef.get()
            ?: ActivityTracker.instance.getActivityOrNull() ?: return notifyError(0)
        this.agent = agent
        this.activity = activity
        displayed = request.typeName + " " + agent.network
        agent.show(activity, this)
    }

    fun presentLastPage(presenter: LastPageAdPresenter) = presentAgent(presenter)

    override fun onShown(ad: AdStatusHandler) {
        activity?.let { MediationManager.trackImpression(it, ad.cpm) }
        if (request.adType == AdType.Interstitial) {
            MediationManager.getReqCounter().set(System.currentTimeMillis())
        }
        callback.onShown(ad)
    }

    override fun onShowFailed(message: String) {
        displayed = null
        callback.onShowFailed(message)
    }

    /** The shown ad leaves its request, which loads the next one. */
    override fun onClosed() {
        displayed = null
        callback.onClosed()
        agent?.let { request.waterfallRequest.removeAgent(it) }
        CASHandler.post {
            request.clearPending()
            request.loadAuto()
        }
    }

    companion object {
        @Volatile
        private var displayed: String? = null

        fun isDisplaying() = displayed != null

        fun getDisplayedName() = displayed

        fun clear() {
            displayed = null
        }
    }
}
