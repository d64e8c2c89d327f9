/*
 * Entry point that wires the SDK together: initialize builds one preferences-backed storage, one
 * HTTP courier and one device helper, hands them to a UserIdProvider and a Session, then queues a
 * user-ID status check on the background thread. The lateinit fields make initialize a
 * precondition for every other member. Calling it again replaces both objects with fresh ones over
 * the same storage, which bumps the stored session number. The listener and custom-ID calls only
 * forward to the current provider.
 */
package ir.dorravo

import android.content.Context
import ir.dorravo.analytics.Session
import ir.dorravo.courier.NetworkCourier
import ir.dorravo.device.DeviceInfoHelper
import ir.dorravo.internal.*
import ir.dorravo.internal.task.TaskScheduler
import ir.dorravo.utils.common.DeviceIdHelper

fun interface UserIdListener { fun onUserIdReceived(userId: String) }

/**
 * The same instance is handed to each UserIdProvider, so a change made after initialize is seen by
 * it; the test toggles it to control whether androidId appears in the capture request.
 */
class UserConfiguration { var deviceIdsEnabled = true }

/**
 * Body of the users request; Gson leaves out fields that are null.
 */
data class IdentificationModel(
        val sdkUserId: String, val gpsAdId: String?, val oaId: String?, val fbAttributionId: String?,
        val androidId: String?, val macAddress: String?, val deviceId: String?, val userAttributes: Map<String, String>
)

class ResponseModel(val succeeded: Boolean, val userId: String?)

object Metrix {
    val userConfiguration = UserConfiguration()
    internal lateinit var userIdProvider: UserIdProvider
    internal lateinit var session: Session

    @JvmStatic
    fun initialize(context: Context, serverUrl: String) {
        val storage = MetrixStorage(context)
        val courier = NetworkCourier(serverUrl)
        val deviceInfoHelper = DeviceInfoHelper(context)
        userIdProvider = UserIdProvider(DeviceIdHelper(context, deviceInfoHelper), deviceInfoHelper, TaskScheduler(),
                courier, userConfiguration, CoreLifecycle(), MetrixConfig(storage), storage)
        session = Session(storage, courier)
        // Runs on the shared single-thread executor, so the check leaves the caller's thread and
        // is ordered with other work queued there.
        cpuExecutor { userIdProvider.checkUserIdStatus() }
    }

    fun setUserIdListener(listener: UserIdListener) = userIdProvider.setUserIdListener(listener)

    fun setUserCustomId(customId: String) = userIdProvider.updateCustomUserId(customId)

    fun deleteUserCustomId() = userIdProvider.updateCustomUserId()
}
