package com.bravalor.capture.domain

import android.content.Context
import android.os.Build

/** Version name and code of the installed app; both null if they can't be read. */
object AppVersion {
    fun of(context: Context): Pair<String?, Long?> = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28; older releases expose just the int versionCode.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        pi.versionName to code
    } catch (e: Throwable) {
        null to null
    }
}
