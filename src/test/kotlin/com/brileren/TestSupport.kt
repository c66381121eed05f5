package com.brileren

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.RuntimeEnvironment

/** Creates the modules as React Native does: a ReactApplicationContext over the app, then each package. */
fun createModules(): List<NativeModule> {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val reactContext = ReactApplicationContext(app)
    return app.packages.flatMap { it.createNativeModules(reactContext) }
}

inline fun <reified T : NativeModule> module(): T = createModules().filterIsInstance<T>().single()

/** Records how a JS call was settled. */
class RecordingPromise : Promise {
    var settled = 0
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) {
        settled++
        this.value = value
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        settled++
        this.code = code
    }
}
