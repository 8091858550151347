package com.cleversolutions.internal.mediation

import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.mediation.MediationAdapter

/** Finds the adapter of a network: the class com.cleversolutions.adapters.<net>Adapter, where the app includes it. */
internal object AdapterFactory {
    /** Networks whose adapter failed to create. */
    private val failed = HashSet<String>()

    class Mediation(private val net: String, private val type: Class<*>?) {
        fun isUnsupported() = type == null

        fun isDisabled() = net in failed

        fun createAdapter(): MediationAdapter? = try {
            type?.getDeclaredConstructor()?.newInstance() as MediationAdapter?
        } catch (e: Throwable) {
            Log.e("CAS", "Create [$net] failed: $e")
            failed.add(net)
            null
        }
    }

    fun get(net: String) = Mediation(net, try {
        Class.forName("com.cleversolutions.adapters.${net}Adapter")
    } catch (e: ClassNotFoundException) {
        null
    })

    /** The name of a known network, else null. */
    fun getDisplayName(net: String): String? = net.takeIf { it in AdNetwork.values() }
}
