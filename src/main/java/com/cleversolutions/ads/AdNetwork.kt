package com.cleversolutions.ads

/** The networks that mediation knows, in the order of the network mask. */
object AdNetwork {
    fun values(): Array<String> = arrayOf("AdMob", "AppLovin", "MAX", "IronSource", "FairBid")
}
