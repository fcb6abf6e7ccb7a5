/*
 * Reports the device as rooted if any of three checks succeeds: build tags containing test-keys,
 * an existing file at a known su or Superuser.apk path, or output from running which su. The
 * checks run in that order and stop at the first positive one, so the process check only starts
 * when the cheaper checks both fail.
 */
package com.talredor.compensa.domain.security

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class RootManager {
    private val paths = listOf(
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su"
    )

    private val whichSuCommand = arrayOf(
        "/system/xbin/which",
        "su"
    )

    fun isDeviceRooted(): Boolean {
        return checkRootMethodTags() || checkRootMethodPaths() || checkRootMethodProcess()
    }

    private fun checkRootMethodTags(): Boolean {
        val buildTags = Build.TAGS
        return buildTags != null && buildTags.contains("test-keys")
    }

    private fun checkRootMethodPaths(): Boolean {
        return paths.any { path ->
            val file = File(path)
            file.exists()
        }
    }

    private fun checkRootMethodProcess(): Boolean {
        return try {
            // Any failure here counts as not rooted, such as the which binary being absent.
            val process = Runtime.getRuntime().exec(whichSuCommand)
            val bufferedReader = BufferedReader(
                InputStreamReader(process.inputStream)
            )
            // "which su" prints the binary's path only when su is present
            val line = bufferedReader.readLine()
            // Only the first output line is needed, so the process is ended right after reading
            // it.
            process.destroy()
            !line.isNullOrEmpty()
        } catch (ignored: Throwable) {
            false
        }
    }
}
