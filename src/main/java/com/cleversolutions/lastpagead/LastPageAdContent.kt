package com.cleversolutions.lastpagead

/** The app's own ad, shown when no network has one. */
class LastPageAdContent(val headline: String, val adText: String)
