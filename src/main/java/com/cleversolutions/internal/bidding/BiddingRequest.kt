package com.cleversolutions.internal.bidding

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.loadFor
import java.lang.ref.WeakReference

/** The auction of one ad type: each unit bids, and the winner loads its ad. */
internal class BiddingRequest(
    val type: AdType,
    private val units: Array<BiddingUnit>,
    private val controller: WeakReference<AdRequestController>
) {
    private var pending = 0
    private var round = Any()

    fun getUnits() = units

    fun isReady() = pending == 0

    /** Asks every unit for its bid; each bid raises the request floor, the last one lets the winner be selected. */
    fun start(request: AdRequestController) {
        val token = Any()
        round = token
        pending = units.size
        request.logd("Bidding of ${units.size} networks")
        for (unit in units) {
            unit.cpm = 0.0
            unit.agent = null
            unit.bid {
                CASHandler.post {
                    val current = controller.get()
                    if (round === token && current != null) {
                        current.applyFloor(unit.cpm, false)
                        if (--pending == 0) current.selectWinner()
                    }
                }
            }
        }
    }

    fun getBestUnit() = units.filter { it.cpm > 0 }.maxByOrNull { it.cpm }

    /** The winner pays price and loads its ad; when that fails, the winner is selected again without it. */
    fun applyWinner(unit: BiddingUnit, price: Double) {
        notifyLoss(price, unit.network)
        val token = round
        val agent = unit.win(price)
        agent.loadFor(controller, { round === token }) { current, filled ->
            if (filled) {
                unit.agent = agent
                current.reset()
            } else {
                unit.cpm = 0.0
                current.selectWinner()
            }
        }
    }

    /** Tells every other unit that bid the price and the network that beat it. */
    fun notifyLoss(price: Double, network: String) {
        for (unit in units) {
            if (unit.network != network && unit.cpm > 0) unit.loss(price, network)
        }
    }

    /** The unit whose won ad is loaded. */
    fun getTopUnit() = units.firstOrNull { it.agent != null }

    fun takeUnit(unit: BiddingUnit) {
        unit.agent = null
    }

    fun clear() {
        round = Any()
        for (unit in units) unit.agent = null
    }
}
