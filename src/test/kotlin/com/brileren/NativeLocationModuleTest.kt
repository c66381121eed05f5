package com.brileren

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeLocationModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var locations: ShadowLocationManager
    private val promise = RecordingPromise()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(GPS_PROVIDER, true)
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
    }

    private fun fix(provider: String, accuracy: Float, ageMs: Long = 0) = Location(provider).apply {
        latitude = 31.23
        longitude = 121.47
        this.accuracy = accuracy
        time = System.currentTimeMillis() - ageMs
    }

    private fun getCurrentPosition() =
        module<NativeLocationModule>().getCurrentPosition(WritableNativeMap(), promise)

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun resolved() = promise.value as ReadableMap

    @Test
    fun aRecentGoodCachedFixReturnsAtOnce() {
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 20f, ageMs = 30_000))
        getCurrentPosition()

        assertEquals("cached", resolved().getString("source"))
        assertEquals(20.0, resolved().getDouble("accuracy"), 0.01)
    }

    @Test
    fun aGoodFreshFixFromTheNetworkReturnsAtOnce() {
        getCurrentPosition()
        locations.simulateLocation(fix(NETWORK_PROVIDER, 25f))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("fresh", resolved().getString("source"))
        assertEquals(NETWORK_PROVIDER, resolved().getString("provider"))
        assertEquals(true, resolved().getBoolean("isHighAccuracy"))
    }

    @Test
    fun aCoarseFreshFixReturnsOnlyAfterTheWait() {
        getCurrentPosition()
        locations.simulateLocation(fix(GPS_PROVIDER, 60f))
        idleFor(4_000)
        assertNull(promise.value)

        idleFor(1_000)
        assertEquals("fresh", resolved().getString("source"))
        assertEquals(false, resolved().getBoolean("isHighAccuracy"))
    }

    @Test
    fun aStaleCachedFixIsTheAnswerAtTimeoutWithoutAFreshOne() {
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 20f, ageMs = 120_000))
        getCurrentPosition()
        assertNull(promise.value)

        idleFor(8_000)
        assertEquals("cached", resolved().getString("source"))
    }

    @Test
    fun noFixBeforeTheTimeoutRejects() {
        getCurrentPosition()
        idleFor(7_999)
        assertNull(promise.code)

        idleFor(1)
        assertEquals("LOCATION_TIMEOUT", promise.code)
        assertEquals(1, promise.settled)
    }

    @Test
    @Config(shadows = [GpsNeedsFineLocationManager::class])
    fun withCoarsePermissionOnlyTheNetworkCacheIsStillChecked() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 50f, ageMs = 5_000))
        getCurrentPosition()

        assertEquals("cached", resolved().getString("source"))
        assertEquals(NETWORK_PROVIDER, resolved().getString("provider"))
    }

    @Test
    fun withoutPermissionItRejects() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        getCurrentPosition()

        assertEquals("NO_PERMISSION", promise.code)
    }

    @Test
    fun withNoEnabledProviderItRejects() {
        locations.setProviderEnabled(GPS_PROVIDER, false)
        locations.setProviderEnabled(NETWORK_PROVIDER, false)
        getCurrentPosition()

        assertEquals("NO_PROVIDER", promise.code)
    }

    @Test
    fun isAvailableReportsPermissionAndProviders() {
        locations.setProviderEnabled(NETWORK_PROVIDER, false)
        module<NativeLocationModule>().isAvailable(promise)

        assertEquals(true, resolved().getBoolean("hasPermission"))
        assertEquals(true, resolved().getBoolean("gpsEnabled"))
        assertEquals(false, resolved().getBoolean("networkEnabled"))
    }
}

/** Android before 12: the gps provider's last fix needs ACCESS_FINE_LOCATION. */
@Implements(LocationManager::class)
class GpsNeedsFineLocationManager : ShadowLocationManager() {
    @Implementation
    override fun getLastKnownLocation(provider: String): Location? {
        val fine = RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        if (provider == GPS_PROVIDER && fine != PackageManager.PERMISSION_GRANTED) throw SecurityException(provider)
        return super.getLastKnownLocation(provider)
    }
}
