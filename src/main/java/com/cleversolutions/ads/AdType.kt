package com.cleversolutions.ads

enum class AdType {
    Banner, Interstitial, Rewarded;

    /** One bit per type: Banner 1, Interstitial 2, Rewarded 4. */
    fun toFlag(): Int = 1 shl ordinal
}
