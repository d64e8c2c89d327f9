// Stand-in for Play services' advertising ID client: one random ID a process.
package com.google.android.gms.ads.identifier

object AdvertisingIdClient {
    class Info(val id: String)

    private val info = Info(java.util.UUID.randomUUID().toString())

    fun getAdvertisingIdInfo(context: android.content.Context) = info
}
