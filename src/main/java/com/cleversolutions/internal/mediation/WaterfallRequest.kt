package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import java.lang.ref.WeakReference

/**
 * Loads the providers of one ad type in their order until one fills. An entry above a positive
 * cancel level is not requested, nor one whose eCPM is below the request floor. Reaching the
 * entries of notifyLvl (when positive) after a failure tells the listeners no fill while those
 * entries still load.
 */
internal class WaterfallRequest(
    val type: AdType,
    private val providers: ArrayList<ProviderConfig>,
    private val notifyLvl: Int,
    private val controller: WeakReference<AdRequestController>
) {
    private val agents = arrayOfNulls<MediationAgent>(providers.size)
    private var loaded: MediationAgent? = null
    private var ready = true
    private var round = Any()

    fun getProviders(): List<ProviderConfig> = providers

    /** The agent of each provider that this load has tried. */
    fun getAgents(): Array<MediationAgent?> = agents

    fun getAgent() = loaded

    fun isReady() = ready

    fun start(request: AdRequestController) {
        round = Any()
        agents.fill(null)
        loaded = null
        ready = false
        loadFrom(0, round, request)
    }

    private fun loadFrom(first: Int, token: Any, request: AdRequestController) {
        val cancelLvl = MediationManager.getCancelNetLevel()
        for (i in first until providers.size) {
            val info = providers[i]
            val adapter = MediationManager.getAdapter(info.net) ?: continue
            if (cancelLvl in 1 until info.lvl || adapter.adTypeECPM[type.ordinal] < request.priceFloor)
                continue
            if (notifyLvl in 1..info.lvl && first > 0 && providers[first - 1].lvl < notifyLvl)
                request.notifyNoFill()
            val agent = adapter.createAgent(type, info)
            agents[i] = agent
            agent.loadFor(controller, { round === token }) { current, filled ->
                if (filled) {
                    loaded = agent
                    current.applyFloor(agent.cpm, true)
                    finish(token)
                } else {
                    loadFrom(i + 1, token, current)
                }
            }
            return
        }
        finish(token)
    }

    private fun finish(token: Any) = CASHandler.post {
        if (round === token) {
            ready = true
            controller.get()?.selectWinner()
        }
    }

    /** A bid that beat this waterfall pays the best eCPM of its providers below the bid, else the bid. */
    fun adjustedPrice(price: Double): Double = providers
        .mapNotNull { MediationManager.getAdapter(it.net)?.adTypeECPM?.get(type.ordinal) }
        .filter { it < price }
        .maxOrNull() ?: price

    fun removeAgent(agent: MediationAgent) {
        if (loaded === agent) loaded = null
    }

    fun clear() {
        round = Any()
        loaded = null
    }
}

/**
 * Loads the agent, then on the CASHandler thread reports its status and whether it filled, unless
 * its load was replaced or its controller is gone.
 */
internal fun MediationAgent.loadFor(
    controller: WeakReference<AdRequestController>,
    isCurrent: () -> Boolean,
    onResult: (AdRequestController, Boolean) -> Unit
) = load {
    CASHandler.post {
        val current = controller.get()
        if (isCurrent() && current != null) {
            current.notifyAgentStatus(this)
            onResult(current, loadCode == 0)
        }
    }
}
