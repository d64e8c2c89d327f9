/*
 * Reads the Android ID from secure settings and the wlan0 hardware address as colon-joined hex,
 * e.g. bytes 0x0A, 0xFF give 0a:ff, or null when the interface or its address is absent.
 */
package ir.dorravo.device

import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface

class DeviceInfoHelper(private val context: Context) {
    fun androidId(): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    fun macAddress() = NetworkInterface.getByName("wlan0")?.hardwareAddress?.joinToString(":") { "%02x".format(it) }
}
