package com.brileren

import com.facebook.react.bridge.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example, not a test: it plays React Native's part over the MainApplication that
 * Robolectric started. Run it with `mvn -B -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    private fun printing(call: String) = object : Promise {
        override fun resolve(value: Any?) = println("$call -> $value")

        override fun reject(code: String, message: String?) = println("$call rejected: $code $message")

        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    }

    @Test
    fun run() {
        val modules = createModules()
        println("modules: " + modules.joinToString { it.getName() })

        modules.filterIsInstance<IntegrityModule>().single()
            .checkEnvironment(printing("AppIntegrity.checkEnvironment"))
        modules.filterIsInstance<NativeLocationModule>().single()
            .isAvailable(printing("NativeLocation.isAvailable"))
    }
}
