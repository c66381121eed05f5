/*
 * Computes the SHA-256 of the running package's first signing certificate, compares it
 * case-insensitively with a fixed hex constant, and scans the runtime for debugger, emulator,
 * hooking and root traces. The bridged methods getSignatureSha256, check and checkEnvironment wrap
 * the companion helpers currentSignatureSha256 and environmentReport. Each of them resolves its
 * promise in both the success and the catch path, turning failures into null or false values
 * instead of rejections. The two OnStart helpers reuse the same companion code with a plain
 * Context or no argument, outside the bridge, and only log their findings. Each detector catches
 * its own errors and reports "not hit", and environmentReport merges the four results into one map
 * with a summary reason.
 */
package com.brileren

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Debug
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.security.MessageDigest

/**
 * Exposed to JavaScript under the name from getName; it holds no state beyond the context used for
 * package-manager lookups.
 */
class IntegrityModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up by this string, so renaming it breaks every JS caller.
     */
    override fun getName(): String = "AppIntegrity"

    /**
     * 返回当前包实际签名的 SHA256（十六进制小写，无冒号）。
     */
    @ReactMethod
    fun getSignatureSha256(promise: Promise) {
        try {
            // currentSignatureSha256 already swallows its own errors and returns null, so this
            // catch only covers failures around it; either way JS receives a string or null.
            val sha = currentSignatureSha256(reactContext)
            promise.resolve(sha)
        } catch (t: Throwable) {
            Log.w(TAG, "读取签名失败: ${t.message}")
            // Resolving null rather than rejecting spares JS callers a catch, but a failed read
            // and a missing signature then look the same.
            promise.resolve(null)
        }
    }

    /**
     * 主动触发一次签名校验，返回 {valid: Boolean, actual: String?, expected: String}。
     */
    @ReactMethod
    fun check(promise: Promise) {
        try {
            val actual = currentSignatureSha256(reactContext)
            val result = Arguments.createMap().apply {
                // valid needs a non-null hash equal to EXPECTED_SHA256 ignoring case; when no
                // signer could be read, actual is null, valid is false, and actual is still sent
                // as null.
                putBoolean("valid", actual != null && actual.equals(EXPECTED_SHA256, ignoreCase = true))
                putString("actual", actual)
                putString("expected", EXPECTED_SHA256)
            }
            promise.resolve(result)
        } catch (t: Throwable) {
            // The fallback map keeps the same three keys, so JS can read valid, actual and
            // expected without checking for a missing field.
            val result = Arguments.createMap().apply {
                putBoolean("valid", false)
                putString("actual", null)
                putString("expected", EXPECTED_SHA256)
            }
            promise.resolve(result)
        }
    }

    /**
     * 主动触发一次环境自检，返回 {debugger, emulator, hooking, root, risky, hookKeyword, rootHit, reason}。
     *
     * - hooking：/proc/self/maps 中是否出现 frida / xposed / substrate / LSPosed 等
     * - root：常见 su 路径 / Magisk 路径是否存在，或 Build.TAGS 含 test-keys
     * - 任何读取失败都按"未命中"处理，不抛错影响正常流程。
     */
    @ReactMethod
    fun checkEnvironment(promise: Promise) {
        try {
            // The sub-detectors catch their own errors, so this catch mainly guards building the
            // result map.
            promise.resolve(environmentReport())
        } catch (t: Throwable) {
            Log.w(TAG, "环境检测失败（按不确定处理）: ${t.message}")
            // Same keys as environmentReport with every flag false; reason check_failed is the
            // only way JS can tell this fallback from a clean report, whose reason is ok.
            val result = Arguments.createMap().apply {
                putBoolean("debugger", false)
                putBoolean("emulator", false)
                putBoolean("hooking", false)
                putBoolean("root", false)
                putBoolean("risky", false)
                putString("hookKeyword", null)
                putString("rootHit", null)
                putString("reason", "check_failed")
            }
            promise.resolve(result)
        }
    }

    companion object {
        private const val TAG = "AppIntegrity"

        /**
         * 期望的签名 SHA256（十六进制小写）。
         */
        const val EXPECTED_SHA256: String = "10317e35e902b79177b2d85e0be821ded866e7bab25dac15245d99272eb3c2ff"

        /**
         * 读取"运行时真实包"的签名 SHA256。
         *
         * - Android 9+ 使用 SigningInfo：多签名者取 apkContentsSigners，否则取 signingCertificateHistory；
         * - 低于 Android 9 使用旧 API getPackageInfo(GET_SIGNATURES)；
         * - 任何异常一律返回 null。
         */
        fun currentSignatureSha256(ctx: Context): String? {
            return try {
                val pm = ctx.packageManager
                val pkg = ctx.packageName
                // Android 9 (API 28) added GET_SIGNING_CERTIFICATES and SigningInfo; older
                // releases only offer the deprecated GET_SIGNATURES branch below.
                val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                    val signingInfo = info.signingInfo
                    // A null signingInfo yields a null array, which makes the firstOrNull step
                    // return null.
                    if (signingInfo == null) {
                        null
                    } else if (signingInfo.hasMultipleSigners()) {
                        signingInfo.apkContentsSigners
                    } else {
                        // Only the first element of whichever array is chosen gets hashed below,
                        // so the expected constant must match that element.
                        signingInfo.signingCertificateHistory
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                    @Suppress("DEPRECATION")
                    info.signatures
                }
                // firstOrNull turns both a null array and an empty one into an early null return
                // from inside the try.
                val first = signatures?.firstOrNull() ?: return null
                // Hashes the certificate's encoded bytes, always producing 32 bytes.
                val digest = MessageDigest.getInstance("SHA-256").digest(first.toByteArray())
                // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters; %02x
                // formats a Byte by its unsigned value, so -1 becomes ff.
                digest.joinToString("") { "%02x".format(it) }
            } catch (t: Throwable) {
                Log.w(TAG, "无法读取签名: ${t.message}")
                null
            }
        }

        /**
         * 环境自检，返回"调试器/模拟器/注入框架/Root"命中情况。
         *
         * 任何单项命中都算"环境可疑"。各子检测内部自行捕获异常，
         * 抛错时当成"该项未命中"处理。
         */
        fun environmentReport(): WritableMap {
            // All four detectors run on every call and none short-circuits the others, so the
            // report lists every hit, not just the first.
            val debugger = detectDebugger()
            val emulator = detectEmulator()
            val hookKeyword = detectHooking()
            val rootHit = detectRoot()
            // Capacity 4 matches the four possible entries; for example, a debugger plus a root
            // path gives two entries joined into one reason string.
            val risky = ArrayList<String>(4)
            if (debugger) risky.add("调试器已连接")
            if (emulator) risky.add("疑似模拟器")
            if (hookKeyword != null) risky.add("注入框架：$hookKeyword")
            if (rootHit != null) risky.add("root 迹象：$rootHit")
            return Arguments.createMap().apply {
                putBoolean("debugger", debugger)
                putBoolean("emulator", emulator)
                putBoolean("hooking", hookKeyword != null)
                putBoolean("root", rootHit != null)
                putString("hookKeyword", hookKeyword)
                putString("rootHit", rootHit)
                putBoolean("risky", risky.isNotEmpty())
                // reason is ok only when nothing hit; otherwise it holds the joined labels, which
                // logEnvironmentStatusOnStart prints unchanged.
                putString("reason", if (risky.isEmpty()) "ok" else risky.joinToString("；"))
            }
        }

        /**
         * 调试器检测。
         * - Debug.isDebuggerConnected：Java 层 JDWP 已连接
         * - Debug.waitingForDebugger：正在等待调试器附加
         */
        @Suppress("DEPRECATION")
        private fun detectDebugger(): Boolean {
            return try {
                // Either condition alone counts as a hit.
                Debug.isDebuggerConnected() || Debug.waitingForDebugger()
            } catch (t: Throwable) {
                Log.w(TAG, "调试器检测失败（按未命中处理）: ${t.message}")
                false
            }
        }

        /**
         * 模拟器检测。
         *
         * 命中条件（任一即算"疑似模拟器"）：
         * 1. Build 字段含 goldfish / ranchu / vbox / genymotion / emulator 等典型字样
         * 2. FINGERPRINT 以 generic / unknown 开头（AOSP 官方映像）
         * 3. 存在 QEMU 设备节点（/dev/socket/qemud、/dev/qemu_pipe、/system/lib/libc_malloc_debug_qemu.so、/sys/qemu_trace）
         */
        private fun detectEmulator(): Boolean {
            return try {
                // orEmpty turns a null Build field into an empty string, so the join and
                // startsWith calls below cannot fail on it.
                val fp = Build.FINGERPRINT.orEmpty()
                val model = Build.MODEL.orEmpty()
                val manufacturer = Build.MANUFACTURER.orEmpty()
                val hardware = Build.HARDWARE.orEmpty()
                val product = Build.PRODUCT.orEmpty()
                val brand = Build.BRAND.orEmpty()
                val device = Build.DEVICE.orEmpty()
                val board = Build.BOARD.orEmpty()
                // The eight fields are joined with spaces and lowercased once, so each hint needs
                // only one contains call; hints must therefore be lowercase to match.
                val combined = listOf(fp, model, manufacturer, hardware, product, brand, device, board)
                    .joinToString(" ").lowercase()
                // Checks run from cheapest to costliest: prefix test, hint scan, then file-system
                // probes; the first hit returns true at once.
                if (fp.startsWith("generic") || fp.startsWith("unknown")) return true
                for (kw in EMULATOR_HINTS) {
                    if (combined.contains(kw)) return true
                }
                for (path in EMULATOR_DEVICE_PATHS) {
                    // Existence alone counts as a hit, whether or not the path is readable.
                    if (File(path).exists()) return true
                }
                false
            } catch (t: Throwable) {
                Log.w(TAG, "模拟器检测失败（按未命中处理）: ${t.message}")
                false
            }
        }

        /**
         * Every entry is lowercase because it is matched against the lowercased combined string,
         * and a match in any of the eight fields counts.
         */
        private val EMULATOR_HINTS = arrayOf(
            "goldfish", "ranchu", "vbox", "genymotion", "emulator",
            "android sdk built for", "sdk_gphone", "droid4x", "tiantian"
        )

        private val EMULATOR_DEVICE_PATHS = arrayOf(
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace"
        )

        /**
         * 注入框架检测。
         * 读 /proc/self/maps 逐行扫描常见特征字符串（最多 200000 行）。只读进程自己的 maps，不需要任何外部命令。
         *
         * @return 命中的特征字符串，未命中返回 null
         */
        private fun detectHooking(): String? {
            return try {
                val maps = File("/proc/self/maps")
                // A missing or unreadable maps file is treated as no hooking, not as an error.
                if (!maps.exists() || !maps.canRead()) return null
                // useLines reads lazily and closes the file even when the return inside the loop
                // exits early.
                maps.useLines { seq ->
                    var scanned = 0
                    for (line in seq) {
                        // The counter ends the scan after 200000 entries: the 200001st triggers
                        // the break, and the block then yields null.
                        scanned++
                        if (scanned > 200_000) break
                        val lower = line.lowercase()
                        for (keyword in HOOK_KEYWORDS) {
                            // This return leaves detectHooking itself, not just the lambda;
                            // keywords are tried in array order, so an entry containing
                            // gum-js-loop reports gum-js-loop rather than the shorter gum-js.
                            if (lower.contains(keyword)) return keyword
                        }
                    }
                    null
                }
            } catch (t: Throwable) {
                Log.w(TAG, "maps 读取失败（按未命中处理）: ${t.message}")
                null
            }
        }

        /**
         * Entries are lowercase so they can be compared with the lowercased maps entry.
         */
        private val HOOK_KEYWORDS = arrayOf(
            "frida",
            "gum-js-loop",
            "gum-js",
            "libsubstrate",
            "substrate",
            "xposed",
            "lsposed",
            "lspd",
            "edxp",
        )

        /**
         * Root 检测。常见 su 路径 + Magisk 标志 + Build.TAGS 含 test-keys。
         *
         * @return 命中的特征（路径或字符串），未命中返回 null
         */
        private fun detectRoot(): String? {
            // Probes su paths first, then the indicator paths, then Build.TAGS; the result names
            // the first hit, e.g. /system/bin/su even when test-keys would also match.
            return try {
                for (path in SUSPICIOUS_SU_PATHS) {
                    if (File(path).exists()) return path
                }
                for (path in ROOT_INDICATOR_PATHS) {
                    if (File(path).exists()) return path
                }
                val tags = Build.TAGS.orEmpty()
                // The literal test-keys is returned as the hit instead of the full TAGS value.
                if (tags.contains("test-keys")) return "test-keys"
                null
            } catch (t: Throwable) {
                Log.w(TAG, "root 检测失败（按未命中处理）: ${t.message}")
                null
            }
        }

        private val SUSPICIOUS_SU_PATHS = arrayOf(
            "/sbin/su",
            "/su/bin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sbin/su",
            "/system/usr/we-need-root/su-backup",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/data/local/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
        )

        private val ROOT_INDICATOR_PATHS = arrayOf(
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/system/app/SuperSU",
            "/sbin/.magisk",
            "/data/adb/magisk",
            "/data/adb/modules",
            "/cache/magisk.log",
            "/system/etc/init.d/99SuperSUDaemon",
            "/dev/com.koushikdutta.superuser.daemon",
        )

        /**
         * 启动期环境自检入口。
         *
         * 只记录日志、不阻断启动。命中详情走 Log.w。
         * 任何异常都由本函数吞掉。
         */
        fun logEnvironmentStatusOnStart() {
            try {
                // Calls environmentReport directly, without the bridge, and reads the WritableMap
                // back through its ReadableMap interface.
                val report: ReadableMap = environmentReport()
                val risky = report.getBoolean("risky")
                // Falls back to ok if reason is absent, though environmentReport always sets it.
                val reason = report.getString("reason") ?: "ok"
                if (risky) {
                    Log.w(TAG, "⚠️ 环境自检命中（仅记录，不阻断）：$reason")
                } else {
                    Log.i(TAG, "环境自检通过：无调试器 / 模拟器 / 注入框架 / root 迹象")
                }
            } catch (t: Throwable) {
                Log.w(TAG, "环境自检异常（忽略）: ${t.message}")
            }
        }

        /**
         * 启动期签名校验入口：若不一致仅打日志，返回本次校验结果。
         */
        fun logSignatureStatusOnStart(ctx: Context): Boolean {
            // Same comparison as check, but the outcome only goes to the log and the return value;
            // nothing here stops the app.
            val actual = currentSignatureSha256(ctx)
            val ok = actual != null && actual.equals(EXPECTED_SHA256, ignoreCase = true)
            if (ok) {
                Log.i(TAG, "签名校验通过：$actual")
            } else {
                Log.w(
                    TAG,
                    "⚠️ 签名不一致！actual=$actual expected=$EXPECTED_SHA256 —— 该包可能已被二次打包"
                )
            }
            return ok
        }
    }
}
