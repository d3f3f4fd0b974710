package com.ixrevia

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri

/** Cài đặt của phụ huynh (PIN, bảo vệ cài đặt, tắt giám sát, chạy ẩn) và quyền tạm sau khi nhập đúng PIN. */
object SecurityStore {
    private const val PREFS = "ixrevia_settings"
    private const val KEY_PIN = "pin"
    private const val KEY_GUARD = "app_guard"
    private const val KEY_MASTER_DISABLED = "master_disabled"
    private const val KEY_UI_HIDDEN = "ui_hidden"
    private const val KEY_GRANTED_UNTIL = "granted_until"

    // Nhập đúng PIN mở quyền trong 2 phút: đủ để gỡ app hoặc chỉnh Cài đặt.
    private const val GRANT_MS = 2 * 60 * 1000L

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isMasterDisabled(context: Context) = prefs(context).getBoolean(KEY_MASTER_DISABLED, false)
    fun isUiHidden(context: Context) = prefs(context).getBoolean(KEY_UI_HIDDEN, false)
    fun isAppGuardActive(context: Context) = prefs(context).getBoolean(KEY_GUARD, false)
    fun hasPin(context: Context) = !prefs(context).getString(KEY_PIN, null).isNullOrEmpty()

    fun isGranted(context: Context) =
        System.currentTimeMillis() < prefs(context).getLong(KEY_GRANTED_UNTIL, 0L)

    /** Đúng PIN → mở quyền tạm thời. Không có PIN nào được lưu thì không PIN nào đúng. */
    fun tryGrant(context: Context, pin: String): Boolean {
        if (!hasPin(context) || pin != prefs(context).getString(KEY_PIN, null)) return false
        prefs(context).edit()
            .putLong(KEY_GRANTED_UNTIL, System.currentTimeMillis() + GRANT_MS).apply()
        return true
    }

    /** Lưu từ màn hình phụ huynh; PIN trống giữ PIN cũ. */
    fun save(context: Context, pin: String, appGuard: Boolean, masterDisabled: Boolean, uiHidden: Boolean) {
        val editor = prefs(context).edit()
            .putBoolean(KEY_GUARD, appGuard)
            .putBoolean(KEY_MASTER_DISABLED, masterDisabled)
            .putBoolean(KEY_UI_HIDDEN, uiHidden)
        if (pin.isNotEmpty()) editor.putString(KEY_PIN, pin)
        editor.apply()
    }

    /** Các app đã cài mở được link http/https (trình duyệt), trừ chính app này. */
    fun browserRedirectPackages(context: Context): Set<String> =
        listOf("http", "https").flatMap { scheme ->
            context.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_VIEW, Uri.parse("$scheme://")), PackageManager.MATCH_ALL
            )
        }.map { it.activityInfo.packageName }.toSet() - context.packageName
}
