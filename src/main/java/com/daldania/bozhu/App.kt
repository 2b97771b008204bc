/*
 * Builds the shared Prefs at startup, then installs a crash handler that appends each uncaught
 * exception to a cache file before passing it on.
 */
package com.daldania.bozhu

import android.app.Application
import android.util.Log
import com.daldania.bozhu.core.Prefs
import java.io.File

class App : Application() {
    lateinit var prefs: Prefs
    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        installCrashTrap()
    }

    // 崩溃哨兵：捕获未处理异常写到 cache/bozhu_crash.txt
    private fun installCrashTrap() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                File(cacheDir, "bozhu_crash.txt").appendText(
                    "v0.2.82 t=${System.currentTimeMillis()} thread=${t.name}\n${Log.getStackTraceString(e)}\n\n")
            } catch (_: Exception) {}
            // Runs even if the write failed, so the usual crash handling still happens.
            prev?.uncaughtException(t, e)
        }
    }
}
