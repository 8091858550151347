package com.cleversolutions.ads.bidding

import com.cleversolutions.ads.mediation.MediationAgent

/** One network in the auction. */
abstract class BiddingUnit(val network: String) {
    /** Its bid; 0 when it has none. */
    var cpm = 0.0
    /** Its ad, once won and loaded. */
    var agent: MediationAgent? = null

    /** Sets cpm and then calls done. */
    abstract fun bid(done: () -> Unit)

    /** The unit won at price: the agent that loads its ad. */
    abstract fun win(price: Double): MediationAgent

    /** The network winner beat this unit at price. */
    open fun loss(price: Double, winner: String) {}
}
