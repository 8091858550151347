package com.cleversolutions.internal

import com.cleversolutions.internal.mediation.ProviderConfig

/** The mediation config that the server sends, as the app hands it to the AdManager. */
class AdsInternalConfig(
    /** The eCPM arrays and the waterfall orders name providers by their index here. */
    val providers: Array<ProviderConfig?> = emptyArray(),
    val bEcpm: DoubleArray = DoubleArray(0),
    val iEcpm: DoubleArray = DoubleArray(0),
    val rEcpm: DoubleArray = DoubleArray(0),
    val bWaterfall: IntArray = IntArray(0),
    val iWaterfall: IntArray = IntArray(0),
    val rWaterfall: IntArray = IntArray(0),
    /** Waterfall entries above a positive level are not requested. */
    val cancelNetLvl: Int = 0,
    /** Percent of the revenue that mediation keeps; -1 when not given. */
    val revenueCommission: Int = -1,
    val admob_app_id: String? = null,
    val applovin_app_id: String? = null,
    val ironsource_app_id: String? = null
) {
    /** Set once MediationManager has applied this config. */
    var actual = false
}
