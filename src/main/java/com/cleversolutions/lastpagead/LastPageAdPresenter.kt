/*
 * Presents the app's LastPageAdContent as an agent at cpm 0.0. Its load completes at once. Its
 * show opens a dialog on the UI thread, titled with the ad type and headline, reports the show
 * right away and reports the close when the dialog is dismissed.
 */
package com.cleversolutions.lastpagead

import android.app.Activity
import android.app.AlertDialog
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.WaterfallRequest

/** Shows the app's last page ad in a plain dialog, in place of the waterfall's ad. */
internal class LastPageAdPresenter(
    private val content: LastPageAdContent,
    private val waterfallRequest: WaterfallRequest
) : MediationAgent("LastPageAd", 0.0) {

    override fun load(done: () -> Unit) = done()

    override fun show(activity: Activity, callback: AdCallback) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(waterfallRequest.type.name + ": " + content.headline)
                .setMessage(content.adText)
                .setOnDismissListener { callback.onClosed() }
                .show()
            callback.onShown(this)
        }
    }
}
