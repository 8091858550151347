/*
 * Opens the private preferences file where mediation stores its values, such as the impression
 * counters.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences

internal object CASPrefs {
    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE)
}
