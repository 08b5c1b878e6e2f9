/*
 * Tests IdentificationManager against a TestServer under Robolectric. Identifier calls are merged
 * into one identify request, blank identifiers are not stored, and settings with api off send
 * nothing. Properties given as text are normalized, and immutable properties keep their first
 * value. The main looper is advanced by hand so the timing is exact, while the requests arrive on
 * the upload thread, so next waits for them.
 */
package analytics.identify

import analytics.TestServer
import android.os.Bundle
import core.SdkContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import recorder.sdk.core.internal.util.LocalStorage
import recorder.sdk.core.internal.util.SessionConfig
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IdentificationManagerTest {

    /**
     * Calls setup with the test server's url, so each test gets a fresh session and fresh settings
     * before the manager exists.
     */
    private fun manager(server: TestServer, api: Boolean = true): IdentificationManager {
        SdkContext.setup(RuntimeEnvironment.getApplication(), SessionConfig(server.url, api = api))
        return IdentificationManager()
    }

    /**
     * Runs the main-looper tasks that fall due within the next millis; this is how the manager's
     * delayed sends are triggered here.
     */
    private fun advance(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    @Test
    fun identifierCallsAreSentAsOneRequest750MillisAfterTheLast() {
        TestServer().use { server ->
            val manager = manager(server)
            manager.setUserIdentifier("a")
            advance(200)
            manager.setUserIdentifier("b")
            advance(200)
            manager.setUserIdentifier("c")
            // At 749 ms after the last call nothing has gone out. The calls at 0 ms and 200 ms
            // were superseded by the later ones.
            advance(749)
            assertNull(server.next(1))

            // At 750 ms the single request carries only the last identifier.
            advance(1)
            val (path, body) = server.next()!!
            assertEquals("/identify", path)
            assertEquals("c", body.getString("userId"))
            // No second request follows for a or b.
            assertNull(server.next(1))
        }
    }

    @Test
    fun blankIdentifierIsNotStoredAndApiOffSendsNothing() {
        TestServer().use { server ->
            val manager = manager(server, api = false)
            // An identifier of only whitespace is ignored, so the stored one stays null.
            manager.setUserIdentifier(" ")
            assertNull(LocalStorage.userIdentifier)

            manager.setUserIdentifier("user")
            assertEquals("user", LocalStorage.userIdentifier)
            // The identifier is stored even with api off, but no request reaches the server.
            advance(1000)
            assertNull(server.next(1))
        }
    }

    @Test
    fun propertiesFromAStringAreSentNormalizedAndInvalidTextChangesNothing() {
        TestServer().use { server ->
            val manager = manager(server)
            // The key " Plan " is trimmed and lower-cased, and 3 is sent as "3", as
            // JsonUtils.normalize does.
            manager.setUserPropertiesFromString("""{" Plan ": 3}""", false)
            // Text that is not JSON leaves the stored properties unchanged.
            manager.setUserPropertiesFromString("not json", false)
            advance(750)
            assertEquals("""{"plan":"3"}""", server.next()!!.second.getJSONObject("mutableProperties").toString())
        }
    }

    @Test
    fun immutablePropertiesKeepTheirFirstValuesWhileMutableOnesChange() {
        TestServer().use { server ->
            val manager = manager(server)
            // plan goes into both groups with the value free.
            manager.setUserProperties(UserProperties().put("plan", "free", immutable = true).put("plan", "free"))
            // An immutable key that is already set keeps free.
            manager.setUserProperty("plan", "pro", true)
            manager.setUserProperty("plan", "pro", false)
            // Bundle properties are added to the mutable group next to plan.
            manager.setUserPropertiesFromBundle(Bundle().apply { putString("tier", "gold") }, false)

            assertEquals("""{"plan":"free"}""", LocalStorage.immutableUserProperties.toString())
            // The mutable plan took pro, and tier came from the Bundle.
            assertEquals("""{"plan":"pro","tier":"gold"}""", LocalStorage.mutableUserProperties.toString())
        }
    }
}
