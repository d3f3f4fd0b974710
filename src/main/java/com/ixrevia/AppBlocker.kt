package com.ixrevia

import android.content.Context
import android.content.SharedPreferences

/** Danh sách app bị chặn và chế độ khóa, lưu cùng cài đặt của phụ huynh. */
object AppBlocker {
    private const val KEY_BLOCKED = "blocked_packages"
    private const val KEY_LOCKED = "locked"

    @Volatile private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = SecurityStore.prefs(context)
    }

    fun isLocked(): Boolean = prefs?.getBoolean(KEY_LOCKED, false) ?: false

    fun blockedPackages(): Set<String> = prefs?.getStringSet(KEY_BLOCKED, null) ?: emptySet()

    /** Khi đang khóa, mọi app đều tính là bị chặn. */
    fun isBlocked(pkg: String): Boolean = isLocked() || pkg in blockedPackages()

    fun save(context: Context, blocked: Set<String>, locked: Boolean) {
        init(context)
        SecurityStore.prefs(context).edit()
            .putStringSet(KEY_BLOCKED, blocked)
            .putBoolean(KEY_LOCKED, locked)
            .apply()
    }
}
