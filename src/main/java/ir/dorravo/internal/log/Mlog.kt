/*
 * Writes debug logs under the tag Metrix, e.g. debug("Event", "Not sent", "error" to e) logs
 * Event: Not sent (error, e).
 */
package ir.dorravo.internal.log

import android.util.Log

object Mlog {
    fun debug(tag: String, message: String, vararg data: Pair<String, Any?>) = Log.d("Metrix", "$tag: $message ${data.joinToString()}")
}
