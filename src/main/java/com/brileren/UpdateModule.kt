/*
 * Exposes one JavaScript call that hands an APK URI to the system installer through an ACTION_VIEW
 * intent started in a new task. Before starting it, read access to the URI is granted to each
 * activity that can handle the intent, and a failure there is only logged. The promise resolves
 * true once the activity is started, which does not mean installation finished. Any other error
 * rejects with EINSTALL.
 */
package com.brileren

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 自更新安装模块：按给定 URI 拉起系统安装 UI 安装 APK。
 */
class UpdateModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript reaches this module as AppUpdater, not by its class name.
   */
  override fun getName(): String = "AppUpdater"

  @ReactMethod
  fun installApk(uri: String, promise: Promise) {
    try {
      val fileUri = Uri.parse(uri)

      // 拉起系统安装 UI
      val installIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(fileUri, "application/vnd.android.package-archive")
        // NEW_TASK is needed because the activity is started from the application context rather
        // than an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }

      // 为可处理该 Intent 的应用显式授予 URI 读权限
      try {
        // MATCH_DEFAULT_ONLY limits the grants to activities that an implicit startActivity can
        // resolve to.
        val resInfoList = reactContext.packageManager.queryIntentActivities(
          installIntent, PackageManager.MATCH_DEFAULT_ONLY
        )
        for (info in resInfoList) {
          reactContext.grantUriPermission(
            info.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
          )
        }
      } catch (e: Throwable) {
        Log.w(TAG, "\u6388\u6743 URI \u8bfb\u53d6\u5931\u8d25\uff08\u7ee7\u7eed\u5c1d\u8bd5\u5b89\u88c5\uff09: ${e.message}")
      }

      reactContext.startActivity(installIntent)
      promise.resolve(true)
    } catch (e: Throwable) {
      Log.w(TAG, "\u62c9\u8d77\u5b89\u88c5\u5931\u8d25: ${e.message}")
      promise.reject("EINSTALL", e.message ?: "install failed", e)
    }
  }

  companion object {
    private const val TAG = "AppUpdater"
  }
}
