package com.cleversolutions.internal

/** What the app asks of mediation when it creates the AdManager. */
class InitBuilder(
    val extras: Map<String, String> = emptyMap(),
    val extraInfo: String = "",
    /** Test ads on every device. */
    val testMode: Boolean = false
)
