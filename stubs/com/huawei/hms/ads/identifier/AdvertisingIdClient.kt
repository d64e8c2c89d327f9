// Stand-in for Huawei's OAID advertising ID client: one random ID a process.
package com.huawei.hms.ads.identifier

object AdvertisingIdClient {
    class Info(val id: String)

    private val info = Info(java.util.UUID.randomUUID().toString())

    fun getAdvertisingIdInfo(context: android.content.Context) = info
}
