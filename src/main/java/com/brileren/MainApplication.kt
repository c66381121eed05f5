package com.brileren

import android.app.Application
import com.facebook.react.ReactPackage

/**
 * 应用入口：持有交给 React Native 的四个 Package，并在启动时做签名与环境自检（仅记录日志，不阻断）。
 */
class MainApplication : Application() {

    /** React Native 从这里读取原生模块的 Package。 */
    val packages: List<ReactPackage> =
        listOf(IntegrityPackage(), KeepAlivePackage(), NativeLocationPackage(), UpdatePackage())

    override fun onCreate() {
        super.onCreate()
        IntegrityModule.logSignatureStatusOnStart(this)
        IntegrityModule.logEnvironmentStatusOnStart()
    }
}
