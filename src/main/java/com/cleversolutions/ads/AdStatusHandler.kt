package com.cleversolutions.ads

/** One ad of a network, as its agent reports it. */
interface AdStatusHandler {
    val network: String
    val cpm: Double
    val status: String
}
