package com.brileren

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val keepAlive = module<KeepAliveModule>()
    private val packageUri = Uri.parse("package:com.brileren")

    private fun isRunning() = RecordingPromise().also { keepAlive.isRunning(it) }.value

    @Test
    fun startRunsTheForegroundServiceUntilStopAndDestroy() {
        val started = RecordingPromise()
        keepAlive.start(started)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(true, started.value)
        assertEquals(false, isRunning())

        val service = Robolectric.buildService(KeepAliveService::class.java).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(true, isRunning())

        keepAlive.stop(RecordingPromise())
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.onDestroy()
        assertEquals(false, isRunning())
    }

    @Test
    fun batteryDialogOpensOnlyWhileNotIgnored() {
        val ignored = RecordingPromise()
        keepAlive.isBatteryOptimizationIgnored(ignored)
        assertEquals(false, ignored.value)
        keepAlive.requestBatteryOptimization(RecordingPromise())
        val dialog = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.action)
        assertEquals(packageUri, dialog.data)

        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations("com.brileren", true)
        keepAlive.isBatteryOptimizationIgnored(ignored)
        assertEquals(true, ignored.value)
        val requested = RecordingPromise()
        keepAlive.requestBatteryOptimization(requested)
        assertEquals(true, requested.value)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun openAppSettingsShowsThisAppsDetails() {
        keepAlive.openAppSettings(RecordingPromise())
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(packageUri, intent.data)
    }
}
