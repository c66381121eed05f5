/*
 * Bridges JavaScript to a keep-alive background service and to the system battery-optimization and
 * app-details screens. Each bridged method resolves its promise with a Boolean and turns any
 * exception into false, so JS never sees a rejection. On Android 8 and later, start uses
 * startForegroundService, which leaves the service responsible for entering the foreground
 * promptly. Running state is read from ActivityManager first and otherwise taken from
 * KeepAliveService.wasRunning.
 */
package com.brileren

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 保活 JS 桥接模块。
 *
 * 提供给 JS 层一组开关 API：
 * - start()：启动保活前台 Service
 * - stop()：停止保活 Service
 * - isRunning()：Service 当前是否在运行
 * - isBatteryOptimizationIgnored()：应用是否已被系统忽略电池优化（= 已加入白名单）
 * - requestBatteryOptimization()：调出系统对话框请求电池白名单授权
 * - openAppSettings()：跳到该应用的系统详情页，便于手动开启"后台/自启动/不限制"等权限
 */
class KeepAliveModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "KeepAlive"

    @ReactMethod
    fun start(promise: Promise) {
        try {
            val intent = Intent(reactContext, KeepAliveService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent)
            } else {
                reactContext.startService(intent)
            }
            // true only means the start request did not throw, not that the service is already
            // running.
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            reactContext.stopService(Intent(reactContext, KeepAliveService::class.java))
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun isRunning(promise: Promise) {
        promise.resolve(isServiceRunning())
    }

    @ReactMethod
    fun isBatteryOptimizationIgnored(promise: Promise) {
        promise.resolve(isIgnoringBatteryOptimizations())
    }

    @ReactMethod
    fun requestBatteryOptimization(promise: Promise) {
        try {
            // When the app is already exempt, no dialog is shown and true is returned.
            if (isIgnoringBatteryOptimizations()) {
                promise.resolve(true)
                return
            }
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${reactContext.packageName}")
                // NEW_TASK is needed because the activity is started from an application context,
                // not from an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(intent)
            // true means the dialog was launched; the user's choice is not reported, so callers
            // must re-check with isBatteryOptimizationIgnored.
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun openAppSettings(promise: Promise) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${reactContext.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.resolve(false)
        }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        return try {
            val pm = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A missing PowerManager or a thrown exception both read as not ignored.
            pm?.isIgnoringBatteryOptimizations(reactContext.packageName) ?: false
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * 是否在运行保活前台服务。
     *
     * 首选 ActivityManager 查询；未查到或出错时回落到 KeepAliveService.wasRunning。
     */
    private fun isServiceRunning(): Boolean {
        val targetName = KeepAliveService::class.java.name
        try {
            val am = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // Services are matched by the fully qualified class name of KeepAliveService.
            val running = am?.getRunningServices(Integer.MAX_VALUE)
            if (running != null) {
                for (info in running) {
                    if (info?.service?.className == targetName) return true
                }
            }
        } catch (t: Throwable) {
            // 继续走 fallback
        }
        // Reached whenever the scan finds no match or throws, so a false result here depends only
        // on wasRunning.
        return KeepAliveService.wasRunning(reactContext)
    }
}
