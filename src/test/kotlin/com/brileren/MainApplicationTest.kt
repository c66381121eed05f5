package com.brileren

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

    @Test
    fun packagesGiveTheFourModulesByTheirJsNames() {
        assertEquals(
            listOf("AppIntegrity", "KeepAlive", "NativeLocation", "AppUpdater"),
            createModules().map { it.getName() }
        )
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertTrue(app.packages.all { it.createViewManagers(ReactApplicationContext(app)).isEmpty() })
    }

    @Test
    fun startLogsTheSignatureMismatchAndTheEnvironmentStatus() {
        val logs = ShadowLog.getLogsForTag("AppIntegrity")
        assertTrue(logs.any {
            it.type == Log.WARN && it.msg.contains("actual=null expected=${IntegrityModule.EXPECTED_SHA256}")
        })
        assertTrue(logs.any { it.msg.contains("环境自检") })
    }
}
