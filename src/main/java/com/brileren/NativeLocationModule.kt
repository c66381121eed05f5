/*
 * Answers one-shot position requests from JavaScript. It first looks for a recent, accurate enough
 * last-known fix across the system providers. Failing that, it listens to GPS and network updates
 * at the same time. Each fresh fix is merged into a running best by pickBetter. The promise
 * settles as soon as a fix meets the accuracy target, or at the shorter wait if any fresh fix
 * exists, or at the full timeout with fresh, then cached, then an error. A local settled flag, the
 * listener and a main-looper handler are shared by these paths, so the promise is answered once
 * and updates and timers are torn down together.
 */
package com.brileren

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap

/**
 * 极速定位模块
 *
 * 核心差异：
 * 1. 同步启动所有可用 provider —— gps + network 同时请求，谁先有好结果用谁
 * 2. 返回「最高精度」而非「最快」—— 最多等 5 秒再返回目前最好的结果
 * 3. 利用系统缓存 —— 检查多个 provider 的 lastKnown
 */
@Suppress("DEPRECATION")
class NativeLocationModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript reaches this module under the name NativeLocation.
     */
    override fun getName() = "NativeLocation"

    private fun getLocationManager(): LocationManager? =
        reactContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * Coarse permission alone is enough to proceed; hasFinePermission separately decides whether
     * GPS is requested.
     */
    private fun hasLocationPermission(): Boolean =
        hasFinePermission() ||
        reactContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun hasFinePermission(): Boolean =
        reactContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    companion object {
        // 好精度阈值：30m 内视为可用结果
        private const val GOOD_ACCURACY_M = 30f
        // 可接受精度：80m 内可作为返回结果
        private const val ACCEPTABLE_ACCURACY_M = 80f
        // 默认超时时间
        private const val DEFAULT_TIMEOUT_MS = 8000L
        // 等待好精度结果的时长
        private const val HIGH_ACC_WAIT_MS = 5_000L
        /**
         * Upper bound used by isValid: fixes reporting more than 300 m are discarded on every
         * path, while a non-positive accuracy still passes.
         */
        private const val MAX_ACCURACY_M = 300f

        // 缓存窗口
        private const val GOOD_CACHE_WINDOW_MS = 60_000L   // 1 分钟内的好精度（<=80m）缓存可信
        private const val COARSE_CACHE_WINDOW_MS = 10_000L // 差精度缓存仅 10 秒内可信
    }

    /**
     * 检查所有可用 provider 的 lastKnownLocation，返回最新的最优缓存
     */
    private fun getBestLastKnown(lm: LocationManager): Location? {
        // Holds the pickBetter winner across providers; it stays null when no provider is enabled
        // or none has a valid fix, which the caller treats as a cache miss.
        var best: Location? = null
        for (provider in listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )) {
            try {
                // A disabled provider is skipped without reading its cache, and a
                // SecurityException from either call drops only that provider.
                if (!lm.isProviderEnabled(provider)) continue
                val loc = lm.getLastKnownLocation(provider)
                if (loc != null && isValid(loc)) {
                    best = pickBetter(best, loc)
                }
            } catch (e: SecurityException) {
                continue
            } catch (_: Exception) {
                // 单个 provider 出错则跳过继续
            }
        }
        return best
    }

    private fun accOf(loc: Location): Float {
        // A zero or negative accuracy ranks as the worst possible, so such a fix never wins on
        // precision and never passes an accuracy threshold.
        return if (loc.accuracy > 0f) loc.accuracy else Float.MAX_VALUE
    }

    private fun isValid(loc: Location): Boolean {
        // The point 0,0 and out-of-range coordinates are rejected; accuracy is only checked when
        // it is positive.
        if (loc.latitude == 0.0 && loc.longitude == 0.0) return false
        if (loc.latitude < -90 || loc.latitude > 90) return false
        if (loc.longitude < -180 || loc.longitude > 180) return false
        val a = loc.accuracy
        return a <= 0f || a <= MAX_ACCURACY_M
    }

    /**
     * 选更优的：精度明显更好优先精度；否则选更新的
     */
    private fun pickBetter(current: Location?, candidate: Location): Location {
        if (current == null) return candidate
        val currentAcc = accOf(current)
        val candidateAcc = accOf(candidate)
        // Precision decides only when one side is more than 20% tighter: 35 m replaces 50 m (35 <
        // 40), but 45 m against 50 m falls through to the time comparison.
        if (candidateAcc < currentAcc * 0.8f) return candidate          // 精度提升 >20%
        if (currentAcc < candidateAcc * 0.8f) return current
        // On equal times the current fix is kept.
        return if (candidate.time > current.time) candidate else current
    }

    private fun toMap(loc: Location, source: String): WritableNativeMap = WritableNativeMap().apply {
        putDouble("latitude", loc.latitude)
        putDouble("longitude", loc.longitude)
        // Accuracy is passed through raw, even when zero or negative, and isHighAccuracy is then
        // false.
        putDouble("accuracy", loc.accuracy.toDouble())
        putString("provider", loc.provider ?: "unknown")
        putString("source", source)
        putDouble("time", loc.time.toDouble())
        putBoolean("isHighAccuracy", loc.accuracy > 0f && loc.accuracy <= GOOD_ACCURACY_M)
    }

    /**
     * 获取当前位置（策略：gps + network 并发 → 最好精度优先）
     *
     * options.minAccuracy: 期望精度（米），0 不限制
     * options.forceRefresh: 跳过缓存直接测距
     */
    @ReactMethod
    fun getCurrentPosition(options: ReadableMap?, promise: Promise) {
        // A missing or non-numeric timeout falls back to 8000 ms; fractional values are truncated
        // by toLong.
        val timeout = try {
            if (options?.hasKey("timeout") == true) options.getDouble("timeout").toLong() else DEFAULT_TIMEOUT_MS
        } catch (_: Exception) { DEFAULT_TIMEOUT_MS }

        // Zero, the default, means no caller target: the cache check then uses 80 m and live fixes
        // use 30 m.
        val minAccuracy = try {
            if (options?.hasKey("minAccuracy") == true) options.getDouble("minAccuracy").toFloat() else 0f
        } catch (_: Exception) { 0f }

        val forceRefresh = try {
            options?.hasKey("forceRefresh") == true && options.getBoolean("forceRefresh")
        } catch (_: Exception) { false }

        if (!hasLocationPermission()) {
            promise.reject("NO_PERMISSION", "\u5b9a\u4f4d\u6743\u9650\u672a\u6388\u4e88")
            return
        }

        val lm = getLocationManager() ?: run {
            promise.reject("NO_LOCATION_MANAGER", "\u65e0\u6cd5\u83b7\u53d6\u7cfb\u7edf LocationManager")
            return
        }

        // Read even when forceRefresh is set, because it is the fallback when no provider can be
        // requested or the timeout passes without a fresh fix.
        val bestLastKnown = getBestLastKnown(lm)

        // 缓存命中：精度满足 minAccuracy（未指定时为 ACCEPTABLE_ACCURACY_M）且未过期则直接返回
        if (bestLastKnown != null && !forceRefresh) {
            val acc = accOf(bestLastKnown)
            val age = System.currentTimeMillis() - bestLastKnown.time
            val minAcc = if (minAccuracy > 0) minAccuracy else ACCEPTABLE_ACCURACY_M
            // Example without minAccuracy: a 50 m fix 30 s old passes (50 ≤ 80, 60 s window). With
            // minAccuracy 150, a 120 m fix must be under 10 s old. A fix with no accuracy never
            // passes.
            val ok = acc <= minAcc && age < (if (acc <= ACCEPTABLE_ACCURACY_M) GOOD_CACHE_WINDOW_MS else COARSE_CACHE_WINDOW_MS)
            if (ok) {
                promise.resolve(toMap(bestLastKnown, "cached"))
                return
            }
        }

        // The timers and the location callbacks both run on the main looper, and only they call
        // finish, so settled and bestFresh are used from that one thread.
        val handler = Handler(Looper.getMainLooper())
        // settled 保证 promise 只被处理一次
        var settled = false
        var bestFresh: Location? = null
        var listenerRef: LocationListener? = null

        // Single exit for the live phase. The first call wins, unregisters the listener and clears
        // every pending post on this handler so the other timer cannot fire, then resolves or
        // rejects.
        fun finish(location: Location?, source: String, errCode: String, errMsg: String) {
            if (settled) return
            settled = true
            // listenerRef is assigned before any update is requested, so it is set whenever finish
            // can run.
            try { listenerRef?.let { lm.removeUpdates(it) } } catch (_: Exception) {}
            handler.removeCallbacksAndMessages(null)
            if (location != null) promise.resolve(toMap(location, source))
            else promise.reject(errCode, errMsg)
        }

        val listener = object : LocationListener {
            @Suppress("DEPRECATION")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            override fun onLocationChanged(loc: Location) {
                // Updates arriving after settlement, or failing isValid, are ignored.
                if (settled || !isValid(loc)) return
                val acc = accOf(loc)
                // The running best is kept even when this fix misses the target, so the timers
                // have something to fall back on.
                bestFresh = pickBetter(bestFresh, loc)
                // 达到好精度（调用方期望值）即刻返回
                if (acc <= (if (minAccuracy > 0) minAccuracy else GOOD_ACCURACY_M)) {
                    // The fix that met the target is returned itself, not bestFresh.
                    finish(loc, "fresh", "", "")
                }
            }
        }
        // Lets finish reach the listener, which is declared after it.
        listenerRef = listener

        // Counts providers that accepted the registration; zero means nothing will ever call the
        // listener.
        var requested = 0
        try {
            // GPS is only asked for with fine permission; coarse-only callers get network alone.
            val preferred = if (hasFinePermission()) {
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            } else {
                listOf(LocationManager.NETWORK_PROVIDER)
            }
            for (p in preferred) {
                try {
                    if (!lm.isProviderEnabled(p)) continue
                } catch (_: Exception) { continue }
                try {
                    // Zero interval and zero distance ask for every update, delivered on the main
                    // looper.
                    lm.requestLocationUpdates(p, 0, 0f, listener, Looper.getMainLooper())
                    requested++
                } catch (_: Exception) { /* 某 provider 失败不影响另一个 */ }
            }
        } catch (e: SecurityException) {
            promise.reject("NO_PERMISSION", e.message ?: "\u5b9a\u4f4d\u6743\u9650\u4e0d\u8db3")
            return
        } catch (e: Exception) {
            promise.reject("ERROR", e.message ?: "\u5b9a\u4f4d\u5931\u8d25")
            return
        }

        if (requested == 0) {
            // 没有任何可用 provider
            if (bestLastKnown != null) {
                // With no live source, a cached fix of any age, already filtered by isValid, is
                // returned instead of failing.
                try { promise.resolve(toMap(bestLastKnown, "cached")); return } catch (e: SecurityException) { promise.reject("NO_PERMISSION", e.message ?: "\u5b9a\u4f4d\u6743\u9650\u4e0d\u8db3"); return } catch (e: Exception) { promise.reject("ERROR", e.message ?: "\u5b9a\u4f4d\u5931\u8d25"); return }
            }
            try { promise.reject("NO_PROVIDER", "\u65e0\u53ef\u7528\u5b9a\u4f4d\u6e90\uff08\u8bf7\u68c0\u67e5\u7cfb\u7edf\u5b9a\u4f4d\u5f00\u5173\uff09"); return } catch (e: SecurityException) { promise.reject("NO_PERMISSION", e.message ?: "\u5b9a\u4f4d\u6743\u9650\u4e0d\u8db3"); return } catch (e: Exception) { promise.reject("ERROR", e.message ?: "\u5b9a\u4f4d\u5931\u8d25"); return }
        }

        // 精度阈值到达或达到 HIGH_ACC_WAIT_MS 返回最佳
        val waitMs = if (forceRefresh) minOf(timeout, HIGH_ACC_WAIT_MS + 4000L) else minOf(timeout, HIGH_ACC_WAIT_MS)
        try {
            // First post fires after waitMs and returns the best fresh fix if there is one,
            // otherwise it does nothing. With the default 8000 ms timeout this is 5000 ms normally
            // and 8000 ms with forceRefresh.
            handler.postDelayed({
                if (!settled) {
                    val fresh = bestFresh
                    if (fresh != null) finish(fresh, "fresh", "", "")
                    // 若未给出足够好结果，留给最终超时分支
                }
            }, waitMs)

            // Final deadline: a fresh fix beats the cached one, and LOCATION_TIMEOUT is returned
            // only when neither exists.
            handler.postDelayed({
                if (!settled) {
                    val fresh = bestFresh
                    if (fresh != null) finish(fresh, "fresh", "", "")
                    else if (bestLastKnown != null) finish(bestLastKnown, "cached", "", "")
                    else finish(null, "", "LOCATION_TIMEOUT", "\u83b7\u53d6\u4f4d\u7f6e\u8d85\u65f6")
                }
            }, timeout)
        } catch (e: SecurityException) {
            promise.reject("NO_PERMISSION", e.message ?: "\u5b9a\u4f4d\u6743\u9650\u4e0d\u8db3")
        } catch (e: Exception) {
            promise.reject("ERROR", e.message ?: "\u5b9a\u4f4d\u5931\u8d25")
        }
    }

    /**
     * 检查定位可用性
     */
    @ReactMethod
    fun isAvailable(promise: Promise) {
        // Resolves plain false when no LocationManager exists and a map otherwise, so callers must
        // handle both shapes.
        val lm = getLocationManager()
        if (lm == null) { promise.resolve(false); return }
        val result = WritableNativeMap().apply {
            putBoolean("hasPermission", hasLocationPermission())
            // Provider switches are reported regardless of whether permission is granted.
            putBoolean("gpsEnabled", lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            putBoolean("networkEnabled", lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        }
        promise.resolve(result)
    }
}
