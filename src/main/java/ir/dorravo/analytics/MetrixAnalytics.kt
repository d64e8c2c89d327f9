/*
 * Public entry point for app code, with every method exposed to Java through @JvmStatic. Most
 * calls wrap their arguments in a task object and hand it to cpuExecutor instead of acting
 * directly. The nested User object does the same for profile fields, messaging channels and the
 * FCM token. setUserIdListener, setUserId and deleteUserId also reach Metrix directly.
 */
package ir.dorravo.analytics

import ir.dorravo.Metrix
import ir.dorravo.analytics.messaging.MessageChannel
import ir.dorravo.analytics.messaging.RevenueCurrency
import ir.dorravo.analytics.messaging.UserGender
import ir.dorravo.internal.cpuExecutor

object MetrixAnalytics {
    @JvmStatic
    fun newEvent(slug: String, params: Map<String, String>?) =
            cpuExecutor(NewEventTask(slug, params))

    /**
     * Passes null params, so both overloads build the same NewEventTask.
     */
    @JvmStatic
    fun newEvent(slug: String) = newEvent(slug, null)

    @JvmStatic
    fun newRevenue(slug: String, amount: Double, currency: RevenueCurrency) =
            cpuExecutor(NewRevenueTask(slug, amount, currency))

    /**
     * Defaults the currency to RevenueCurrency.IRR.
     */
    @JvmStatic
    fun newRevenue(slug: String, amount: Double) = newRevenue(slug, amount, RevenueCurrency.IRR)

    @JvmStatic
    fun setSessionIdListener(listener: SessionIdListener) =
            cpuExecutor(SessionIdListenerTask(listener))

    @JvmStatic
    fun setSessionNumberListener(listener: SessionNumberListener) =
            cpuExecutor(SessionNumberListenerTask(listener))

    /**
     * Unlike the session listeners, this skips cpuExecutor and registers a method reference with
     * Metrix straight away.
     */
    @JvmStatic
    fun setUserIdListener(listener: UserIdListener) =
            Metrix.setUserIdListener(listener::onUserIdReceived)

    object User {
        @JvmStatic
        fun setCustomAttribute(key: String, value: String) =
                cpuExecutor(SetCustomAttributeTask(key, value))

        @JvmStatic
        fun setUserId(customId: String) {
            // The custom ID is both queued as a task and passed immediately to Metrix.
            cpuExecutor(SetUserIdTask(customId))
            Metrix.setUserCustomId(customId)
        }

        @JvmStatic
        fun deleteUserId() {
            // Deleting queues a SetUserIdTask with an empty string, then clears the custom ID in
            // Metrix.
            cpuExecutor(SetUserIdTask(""))
            Metrix.deleteUserCustomId()
        }

        @JvmStatic
        fun setEmail(email: String) =
                cpuExecutor(SetEmailTask(email))

        @JvmStatic
        fun setPhoneNumber(phoneNumber: String) =
                cpuExecutor(SetPhoneNumberTask(phoneNumber))

        @JvmStatic
        fun setHashedEmail(hashedEmail: String) =
                cpuExecutor(SetHashedEmailTask(hashedEmail))

        @JvmStatic
        fun setHashedPhoneNumber(hashedPhoneNumber: String) =
                cpuExecutor(SetHashedPhoneNumberTask(hashedPhoneNumber))

        @JvmStatic
        fun setFirstName(firstName: String) =
                cpuExecutor(SetFirstNameTask(firstName))

        @JvmStatic
        fun setLastName(lastName: String) =
                cpuExecutor(SetLastNameTask(lastName))

        @JvmStatic
        fun setBirthday(date: Long?) =
                cpuExecutor(SetBirthdayTask(date!!))

        @JvmStatic
        fun setGender(gender: UserGender) =
                cpuExecutor(SetGenderTask(gender))

        @JvmStatic
        fun setCountry(country: String) =
                cpuExecutor(SetCountryTask(country))

        @JvmStatic
        fun setRegion(region: String) =
                cpuExecutor(SetRegionTask(region))

        @JvmStatic
        fun setCity(city: String) =
                cpuExecutor(SetCityTask(city))

        @JvmStatic
        fun setLocality(locality: String) =
                cpuExecutor(SetLocalityTask(locality))

        @JvmStatic
        fun setFcmToken(fcmToken: String) =
                cpuExecutor(SetFcmTokenTask(fcmToken))

        // Enabling and disabling a channel each queue their own task type rather than one task
        // with a flag.
        @JvmStatic
        fun channelEnabled(channel: MessageChannel) =
                cpuExecutor(ChannelEnabledTask(channel))

        @JvmStatic
        fun channelDisabled(channel: MessageChannel) =
                cpuExecutor(ChannelDisabledTask(channel))
    }
}
