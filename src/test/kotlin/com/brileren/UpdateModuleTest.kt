package com.brileren

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "content://com.brileren.files/update.apk"

    @Test
    fun installApkOpensThePackageInstallerForTheUri() {
        val promise = RecordingPromise()
        module<UpdateModule>().installApk(apk, promise)

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(apk), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        assertEquals(flags, intent.flags and flags)
        assertEquals(true, promise.value)
    }

    @Test
    fun installApkRejectsWhenNoActivityCanStart() {
        shadowOf(app).checkActivities(true)
        val promise = RecordingPromise()
        module<UpdateModule>().installApk(apk, promise)

        assertEquals("EINSTALL", promise.code)
        assertEquals(1, promise.settled)
    }
}
