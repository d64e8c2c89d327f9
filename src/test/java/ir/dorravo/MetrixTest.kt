/*
 * Robolectric tests that run the SDK against a MockWebServer and check request bodies and listener
 * callbacks. start seeds the capture delay in preferences, sets the Android ID and calls
 * Metrix.initialize; calling it twice in one test re-initializes over the same preferences.
 * Callbacks land in a blocking queue read by next, and sent strips quotes from the next request
 * body so assertions can match key:value fragments.
 */
package ir.dorravo

import android.provider.Settings.Secure
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import ir.dorravo.analytics.MetrixAnalytics
import ir.dorravo.analytics.MetrixAnalytics.User
import ir.dorravo.analytics.messaging.MessageChannel.*
import ir.dorravo.analytics.messaging.RevenueCurrency.USD
import ir.dorravo.analytics.messaging.UserGender.MALE
import okhttp3.mockwebserver.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class MetrixTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    private val got = LinkedBlockingQueue<Any>()

    // The default delay is large enough that scheduled capture does not fire within a test; once
    // enqueued responses run out, the server answers with a success carrying userId u1.
    private fun start(delay: Int = 99999999) {
        (server.dispatcher as QueueDispatcher).setFailFast(MockResponse().setBody("{\"succeeded\":true,\"userId\":\"u1\"}"))
        context.getSharedPreferences("metrix", android.content.Context.MODE_PRIVATE).edit().putString("metrix_config", "{\"userIdCaptureInitialDelay\":$delay}").commit()
        Secure.putString(context.contentResolver, Secure.ANDROID_ID, "a1")
        Metrix.initialize(context, server.url("/").toString())
    }

    private fun next() = got.poll(5, TimeUnit.SECONDS)

    private fun sent() = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8().replace("\"", "")

    // Takes one request per expected fragment and checks each fragment against all of them joined,
    // so the order of requests does not matter.
    private fun assertSent(vararg parts: String) = List(parts.size) { sent() }.joinToString().let { sent -> parts.forEach { assertTrue(it, it in sent) } }

    @Test
    fun capturesUserIdAfterFailedTry() {
        Metrix.userConfiguration.deviceIdsEnabled = false
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("{\"succeeded\":true}"))
        start(300)
        MetrixAnalytics.setUserIdListener { got.add(it) }
        // With device IDs off, the first capture request must omit androidId; the 500 answer is
        // followed by a second request, sent after IDs are turned back on, which must carry
        // androidId a1.
        assertFalse("androidId" in sent())
        Metrix.userConfiguration.deviceIdsEnabled = true
        assertSent("androidId:a1")
        assertEquals("u1", next())
        // The SDK user ID is expected to equal the Google advertising ID.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).id, Metrix.userIdProvider.sdkUserId)
        start(10)
        Metrix.setUserIdListener { got.add(it) }
        assertEquals("u1", next())
        // Counts every request the server saw across both initializations.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun setsCustomUserIdAttributesAndSessions() {
        start()
        MetrixAnalytics.setSessionIdListener { got.add(it) }
        assertEquals(Metrix.session.id, next())
        User.setUserId("c1")
        assertEquals("c1", Metrix.userIdProvider.customUserId)
        User.deleteUserId()
        assertEquals("", Metrix.userIdProvider.customUserId)
        User.setCustomAttribute("k", "v")
        // After quote stripping, the emptied customUserId shows as customUserId:} because it is
        // the last field of that body.
        assertSent("customUserId:c1", "customUserId:}", "customAttribute:{k:v}")
        start(10)
        // The attribute set before re-initializing must appear as userAttributes in the new
        // capture request.
        assertSent("userAttributes:{k:v}")
        MetrixAnalytics.setSessionNumberListener { got.add(it) }
        // This is the second initialize in the test, so the persisted counter has reached 2.
        assertEquals(2, next())
    }

    @Test
    fun sendsEventsRevenueAndUserFields() = with(User) {
        start()
        // A null birthday is expected to throw before anything is sent.
        assertThrows(NullPointerException::class.java) { setBirthday(null) }
        with(MetrixAnalytics) { newEvent("buy", mapOf("item" to "book")); newEvent("open"); newRevenue("pay", 2.5, USD); newRevenue("pay", 9.0) }
        setEmail("e"); setPhoneNumber("p"); setHashedEmail("he"); setHashedPhoneNumber("hp"); setFirstName("f"); setLastName("l")
        setBirthday(7); setGender(MALE); setCountry("co"); setRegion("r"); setCity("ci"); setLocality("lo"); setFcmToken("t")
        channelEnabled(SMS); channelDisabled(PUSH)
        // The revenue of 9.0 sent without a currency must default to IRR.
        assertSent("params:{item:book}", "slug:open", "2.5,currency:USD", "9.0,currency:IRR", "email:e", "phoneNumber:p",
                "hashedEmail:he", "hashedPhoneNumber:hp", "firstName:f", "lastName:l", "birthday:7", "gender:MALE", "country:co",
                "region:r", "city:ci", "locality:lo", "fcmToken:t", "channelEnabled:SMS", "channelDisabled:PUSH")
    }
}
