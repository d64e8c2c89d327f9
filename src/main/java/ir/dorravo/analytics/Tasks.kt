/*
 * Sends analytics over the Session built by Metrix.initialize. Each event task turns its fields
 * into a map, and Session.send adds the session ID, session number and SDK user ID, then posts it
 * to the events endpoint. The call is made synchronously with execute, so these Runnables belong
 * on a background thread. User-field tasks reuse this path with type userField and one field named
 * after the setting, while the listener tasks read the current session's ID or number. Every task
 * reads Metrix.session or Metrix.userIdProvider, so initialize must have run first.
 */
package ir.dorravo.analytics

import ir.dorravo.Metrix
import ir.dorravo.analytics.messaging.*
import ir.dorravo.courier.NetworkCourier
import ir.dorravo.internal.MetrixStorage
import ir.dorravo.internal.log.Mlog
import ir.dorravo.utils.common.callBy
import java.util.UUID

fun interface SessionIdListener { fun onSessionIdChanged(sessionId: String) }

fun interface SessionNumberListener { fun onSessionNumberChanged(sessionNumber: Int) }

fun interface UserIdListener { fun onUserIdReceived(userId: String) }

/**
 * A new instance is built per initialize: id is random each time, while number persists across
 * instances.
 */
internal class Session(storage: MetrixStorage, private val courier: NetworkCourier) {
    val id = UUID.randomUUID().toString()
    private var storedNumber by storage.storedString("metrix_session_number", "0")
    /**
     * Reads the stored counter (default "0"), adds one and writes it back at construction, so the
     * first session is 1 and the next initialize gives 2; a non-numeric stored value throws
     * NumberFormatException.
     */
    val number = (storedNumber.toInt() + 1).also { storedNumber = it.toString() }

    /**
     * Session keys come first and fields are added after, so a field with the same key overrides
     * them; a failed or non-2xx call is only logged and a success is ignored.
     */
    fun send(fields: Map<String, Any?>) = courier.apiService.sendEvent(
            mapOf("sessionId" to id, "sessionNumber" to number, "sdkUserId" to Metrix.userIdProvider.sdkUserId) + fields)
            .callBy({}, { Mlog.debug("Event", "Not sent", "error" to it) })
}

open class EventTask(private vararg val fields: Pair<String, Any?>) : Runnable {
    override fun run() = Metrix.session.send(mapOf(*fields))
}

class NewEventTask(slug: String, params: Map<String, String>?) : EventTask("type" to "custom", "slug" to slug, "params" to params)

class NewRevenueTask(slug: String, amount: Double, currency: RevenueCurrency) :
        EventTask("type" to "revenue", "slug" to slug, "amount" to amount, "currency" to currency)

class SessionIdListenerTask(private val listener: SessionIdListener) : Runnable {
    override fun run() = listener.onSessionIdChanged(Metrix.session.id)
}

class SessionNumberListenerTask(private val listener: SessionNumberListener) : Runnable {
    override fun run() = listener.onSessionNumberChanged(Metrix.session.number)
}

/**
 * The field name becomes the JSON key, e.g. SetEmailTask("e") sends type userField together with
 * email e.
 */
open class UserFieldTask(field: String, value: Any) : EventTask("type" to "userField", field to value)

/**
 * Registers the attribute with the user-ID provider before sending the event, so a later capture
 * request carries it as userAttributes, as the test checks after re-initializing.
 */
class SetCustomAttributeTask(private val key: String, private val value: String) : UserFieldTask("customAttribute", mapOf(key to value)) {
    override fun run() = Metrix.userIdProvider.registerUserAttributes(mapOf(key to value)).also { super.run() }
}

class SetUserIdTask(customId: String) : UserFieldTask("customUserId", customId)
class SetEmailTask(email: String) : UserFieldTask("email", email)
class SetPhoneNumberTask(phoneNumber: String) : UserFieldTask("phoneNumber", phoneNumber)
class SetHashedEmailTask(hashedEmail: String) : UserFieldTask("hashedEmail", hashedEmail)
class SetHashedPhoneNumberTask(hashedPhoneNumber: String) : UserFieldTask("hashedPhoneNumber", hashedPhoneNumber)
class SetFirstNameTask(firstName: String) : UserFieldTask("firstName", firstName)
class SetLastNameTask(lastName: String) : UserFieldTask("lastName", lastName)
class SetBirthdayTask(date: Long) : UserFieldTask("birthday", date)
class SetGenderTask(gender: UserGender) : UserFieldTask("gender", gender)
class SetCountryTask(country: String) : UserFieldTask("country", country)
class SetRegionTask(region: String) : UserFieldTask("region", region)
class SetCityTask(city: String) : UserFieldTask("city", city)
class SetLocalityTask(locality: String) : UserFieldTask("locality", locality)
class SetFcmTokenTask(fcmToken: String) : UserFieldTask("fcmToken", fcmToken)
class ChannelEnabledTask(channel: MessageChannel) : UserFieldTask("channelEnabled", channel)
class ChannelDisabledTask(channel: MessageChannel) : UserFieldTask("channelDisabled", channel)
