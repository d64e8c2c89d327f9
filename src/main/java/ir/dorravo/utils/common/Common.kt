/*
 * Small helpers: Time wraps milliseconds, callBy runs a Retrofit call synchronously and routes it
 * to one of two callbacks, and DeviceIdHelper gathers advertising and attribution IDs, querying
 * again on every read.
 */
package ir.dorravo.utils.common

import android.content.Context
import android.net.Uri
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import ir.dorravo.device.DeviceInfoHelper
import retrofit2.Call
import retrofit2.HttpException
import com.huawei.hms.ads.identifier.AdvertisingIdClient as OaidClient

class Time(private val millis: Long) { fun toMillis() = millis }

/**
 * For example, minutes(2) is Time(120000).
 */
fun minutes(n: Long) = Time(n * 60_000)

/**
 * An exception from execute, such as a network failure, goes straight to onError; a non-2xx
 * response is wrapped in HttpException; only a 2xx reaches onSuccess with its body.
 */
fun <T> Call<T>.callBy(onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) = runCatching { execute() }
        .fold({ if (it.isSuccessful) onSuccess(it.body()!!) else onError(HttpException(it)) }, onError)

class DeviceIdHelper(private val context: Context, private val deviceInfoHelper: DeviceInfoHelper) {
    class AdvertisingInfo(val advertisingId: String?)
    class OaidInfo(val oaid: String?)

    // A failure yields null for the whole object, while oaidInfo below always returns an object
    // whose oaid may be null.
    val googleAdvertisingInfo get() = runCatching { AdvertisingInfo(AdvertisingIdClient.getAdvertisingIdInfo(context).id) }.getOrNull()
    val oaidInfo get() = OaidInfo(runCatching { OaidClient.getAdvertisingIdInfo(context).id }.getOrNull())
    // Null when the provider is missing or has no rows; use closes the cursor either way.
    val facebookAttributionId get() = context.contentResolver.query(Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
            arrayOf("aid"), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    val androidId get() = deviceInfoHelper.androidId()
}
