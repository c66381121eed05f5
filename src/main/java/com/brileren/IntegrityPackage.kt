/*
 * Registers IntegrityModule with React Native so JavaScript can reach it as AppIntegrity, creating
 * one instance per React context and no view managers.
 */
package com.brileren

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * App 完整性防护 Package：当前仅挂载 IntegrityModule。
 */
class IntegrityPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(IntegrityModule(reactContext))

    override fun createViewManagers(
        reactContext: ReactApplicationContext
    ): List<ViewManager<*, *>> = emptyList()
}
