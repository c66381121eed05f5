// Stand-in for React Native's bridge (com.facebook.react.bridge in com.facebook.react:react-android),
// whose maps load Android-only native libraries and so cannot run on the JVM. Only the members that
// this project calls; the maps keep their values in a plain map.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/** A module that JS reaches by its name. */
interface NativeModule {
    fun getName(): String
}

/** The application context that React Native hands to every package. */
class ReactApplicationContext(context: Context) : ContextWrapper(context)

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

/** Marks a method that JS may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** The answer to one JS call: settled once, with a value or an error code. */
interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}

interface ReadableMap {
    fun hasKey(name: String): Boolean

    fun getBoolean(name: String): Boolean

    fun getDouble(name: String): Double

    fun getString(name: String): String?
}

interface WritableMap : ReadableMap {
    fun putBoolean(key: String, value: Boolean)

    fun putDouble(key: String, value: Double)

    fun putString(key: String, value: String?)
}

class WritableNativeMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun hasKey(name: String): Boolean = values.containsKey(name)

    override fun getBoolean(name: String): Boolean = values.getValue(name) as Boolean

    override fun getDouble(name: String): Double = (values.getValue(name) as Number).toDouble()

    override fun getString(name: String): String? = values.getValue(name) as String?

    override fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    override fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    override fun putString(key: String, value: String?) {
        values[key] = value
    }

    override fun toString(): String = values.toString()
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableNativeMap()
}
