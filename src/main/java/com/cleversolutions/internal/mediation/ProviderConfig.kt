package com.cleversolutions.internal.mediation

/** One provider of the config: a network, its ad unit identifier and its waterfall level. */
class ProviderConfig(val net: String, val identifier: String = "", val lvl: Int = 0)
