/*
 * Keeps three stored identifiers and a stored attribute map, and obtains a server-assigned user
 * ID. checkUserIdStatus makes sure an SDK user ID exists, then either schedules the capture task
 * or tells coreLifecycle that capture is already done. captureUserId sends the SDK ID, device
 * identifiers and attributes to the API. On success it stores the returned ID and calls
 * coreLifecycle.userIdCaptured, which releases listeners registered through setUserIdListener.
 */
package ir.dorravo

import ir.dorravo.courier.NetworkCourier
import ir.dorravo.device.DeviceInfoHelper
import ir.dorravo.internal.CoreLifecycle
import ir.dorravo.internal.MetrixConfig
import ir.dorravo.internal.MetrixStorage
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.task.TaskResult
import ir.dorravo.internal.task.TaskScheduler
import ir.dorravo.tasks.UserIdCapturerTask
import ir.dorravo.utils.common.DeviceIdHelper
import ir.dorravo.utils.common.callBy
import ir.dorravo.utils.common.minutes
import java.util.UUID

internal class UserIdProvider(
        private val deviceIdHelper: DeviceIdHelper,
        private val deviceInfoHelper: DeviceInfoHelper,
        private val taskScheduler: TaskScheduler,
        private val networkCourier: NetworkCourier,
        private val userConfiguration: UserConfiguration,
        private val coreLifecycle: CoreLifecycle,
        private val metrixConfig: MetrixConfig,
        metrixStorage: MetrixStorage
) {
    /**
     * checkUserIdStatus fills this once when it is empty, and captureUserId then sends it
     * unchanged with every request.
     */
    var sdkUserId: String by metrixStorage.storedString(key = STORED_METRIX_SDK_USER_ID, default = "")
        private set

    var customUserId: String by metrixStorage.storedString(key = STORED_METRIX_CUSTOM_USER_ID, default = "")
        private set

    /**
     * Only a successful captureUserId writes this. When it is not empty, checkUserIdStatus skips
     * scheduling the capture task.
     */
    var userId: String by metrixStorage.storedString(key = STORED_METRIX_USER_ID, default = "")
        private set

    /**
     * Entries build up across calls to registerUserAttributes, and the whole map is sent with each
     * capture request.
     */
    private val userAttributes = metrixStorage.createStoredMap(CUSTOM_USER_ATTRIBUTES_KEY, String::class.java)

    /**
     * Sends a request to capture current user ID for this user
     */
    internal fun captureUserId(result: TaskResult) {
        // androidId, macAddress and deviceId are filled only when deviceIdsEnabled is set; the
        // advertising, OAID and Facebook IDs are sent either way.
        val event = IdentificationModel(
                sdkUserId = sdkUserId,
                gpsAdId = deviceIdHelper.googleAdvertisingInfo?.advertisingId,
                oaId = deviceIdHelper.oaidInfo.oaid,
                fbAttributionId = deviceIdHelper.facebookAttributionId,
                androidId = if (userConfiguration.deviceIdsEnabled) deviceInfoHelper.androidId() else null,
                macAddress = if (userConfiguration.deviceIdsEnabled) deviceInfoHelper.macAddress() else null,
                deviceId = if (userConfiguration.deviceIdsEnabled) deviceIdHelper.androidId else null,
                userAttributes = userAttributes
        )
        // A successful response stores the returned ID and releases anyone waiting on capture; a
        // response without success or ID, or a thrown error, schedules a retry.
        networkCourier.apiService.captureUserId(event).callBy({
            when {
                it.succeeded -> {
                    // The ID is stored before userIdCaptured is called, so listeners released by
                    // that call read the new value.
                    userId = it.userId ?: return@callBy result.retry()
                    coreLifecycle.userIdCaptured()
                    result.success()
                }
                else -> result.retry()
            }
        }, CaptureFailureHandler(result = result))
    }

    internal fun checkUserIdStatus() {
        // Prefers the advertising ID. If it is missing or equals the all-zero value, a random UUID
        // is used instead; for example, a null advertisingId gives a fresh UUID.
        if (sdkUserId.isEmpty()) sdkUserId = deviceIdHelper.googleAdvertisingInfo
            ?.advertisingId
            ?.takeIf { it != "00000000-0000-0000-0000-000000000000" } ?: UUID.randomUUID().toString()
        // Capture starts after the configured "userIdCaptureInitialDelay", which defaults to two
        // minutes. If an ID is already stored, capture is reported at once.
        if (userId.isEmpty()) taskScheduler.scheduleTask(UserIdCapturerTask.Options, initialDelay = metrixConfig.getTime("userIdCaptureInitialDelay", minutes(2)))
        else coreLifecycle.userIdCaptured()
    }

    fun registerUserAttributes(attributes: Map<String, String>) {
        userAttributes.putAll(attributes)
    }

    fun setUserIdListener(listener: UserIdListener) {
        // userId is read when the lifecycle reports capture, not when the listener is registered.
        coreLifecycle.waitForUserIdCapture { listener.onUserIdReceived(userId) }
    }

    /**
     * Used as callBy's error callback; it ignores the type of the error.
     */
    internal class CaptureFailureHandler(private val result: TaskResult) : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            result.retry()
        }
    }

    /**
     * A null id is stored as an empty string, so clearing and setting share one path.
     */
    fun updateCustomUserId(id: String? = null) {
        Mlog.debug("Event", "Updating customUserId", "New id" to id)
        customUserId = id ?: ""
    }


    companion object {
        private const val STORED_METRIX_CUSTOM_USER_ID = "metrix_custom_user_id"
        private const val STORED_METRIX_USER_ID = "metrix_user_id"
        private const val STORED_METRIX_SDK_USER_ID = "metrix_sdk_user_id"
        private const val CUSTOM_USER_ATTRIBUTES_KEY = "custom_user_attributes"
    }
}
