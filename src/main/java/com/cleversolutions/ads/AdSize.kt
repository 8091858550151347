package com.cleversolutions.ads

/** Size of a banner ad in dp. */
class AdSize(val width: Int, val height: Int) {
    override fun toString() = "(${width}x$height)"
}
