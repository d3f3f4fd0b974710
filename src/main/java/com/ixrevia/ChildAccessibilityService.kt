package com.ixrevia

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.app.NotificationCompat

import java.util.Locale

class ChildAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "ChildAccessibility"
        private const val CHANNEL_BLOCK = "ixrevia_block"
        private const val NOTIFY_ID_BLOCK = 9000
        private const val NOTIFY_ID_PERSISTENT = 9001

        @Volatile private var instance: ChildAccessibilityService? = null

        /** Bỏ qua throttle — đá app bị chặn khỏi màn hình ngay. */
        fun kickBlockedForegroundAppNow() {
            // Does nothing while the service is not connected.
            instance?.kickIfCurrentBlocked()
        }

        fun isRunning(context: Context): Boolean {
            val enabledServices = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val componentName = ComponentName(context, ChildAccessibilityService::class.java)
            // The setting is a colon-separated list of flattened components. A substring match on
            // this service's name is enough.
            return enabledServices.contains(componentName.flattenToString())
        }

        fun openAccessibilitySettings(context: Context) {
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If building the extras fails, Settings still opens without them.
            try {
                val componentName = ComponentName(context, ChildAccessibilityService::class.java)
                val target = componentName.flattenToString()
                val args = android.os.Bundle().apply {
                    putString(":settings:fragment_args_key", target)
                }
                intent.putExtra(":settings:fragment_args_key", target)
                intent.putExtra(":settings:show_fragment_args", args)
            } catch (_: Exception) {
            }
            context.startActivity(intent)
        }
    }

    // Tên package của chính IxreVia — KHÔNG được đóng
    private val ownPackage by lazy { packageName }

    // Whitelist hệ thống — KHÔNG được đóng.
    private val systemWhitelist = setOf(
        "com.android.systemui",           // Status bar, quick settings, popup hệ thống
        "com.android.launcher",           // AOSP launcher
        "com.android.launcher3",          // AOSP Launcher3
        "com.google.android.apps.nexuslauncher",
        "com.miui.home",                  // MIUI
        "com.samsung.android.app.launcher",
        "com.sec.android.app.launcher",   // Samsung OneUI
        "com.huawei.android.launcher",
        "com.oppo.launcher",
        "com.coloros.launcher",
        "com.oneplus.launcher",
        "com.android.settings",           // Cài đặt chính
        "android",                        // Hệ thống Android core (dialogs)
        "com.android.phone"               // Quay số & cuộc gọi (gọi khẩn cấp)
        // IxreVia's own UI is handled by the ownPackage branch below.
    )

    private val installerPackages = setOf(
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.android.packageinstaller.permission",
        "com.miui.packageinstaller",
        "com.samsung.android.packageinstaller",
        "com.oplus.packageinstaller",
        "com.coloros.packageinstaller"
    )

    private val settingsPackages = setOf(
        "com.android.settings",
        "com.miui.securitycenter",
        "com.samsung.android.settings",
        "com.oplus.settings",
        "com.coloros.settings",
        "com.huawei.systemmanager"
    )

    private val commFallback = setOf(
        "com.android.dialer",
        "com.google.android.dialer",
        "com.samsung.android.dialer",
        "com.miui.dialer",
        "com.android.contacts",
        "com.google.android.contacts",
        "com.samsung.android.app.contacts",
        "com.android.mms",
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
        "com.android.messaging"
    )
    @Volatile private var commCache: Set<String> = emptySet()

    private var lastBlockedAt = 0L
    // Giới hạn tần suất mở PIN khi gỡ app (≤ 1 lần / 1.5 giây)
    private var lastGuardAt = 0L
    private var lastSettingsGuardAt = 0L
    private var lastToastAt = 0L

    // Bàn phím (IME): không bao giờ chặn/đá. Resolve từ hệ thống, cộng fallback các bàn phím phổ biến.
    @Volatile private var imeCache: Set<String> = emptySet()
    private val imeFallback = setOf(
        "com.google.android.inputmethod.latin",
        "com.android.inputmethod.latin",
        "com.samsung.android.honeyboard",
        "com.sec.android.inputmethod",
        "com.touchtype.swiftkey",
        "com.sohu.inputmethod.sogou",
        "com.baidu.input",
        "com.miui.inputmethod",
        "com.vivo.aiengine",
        "com.bbk.imeservice",
        "com.coloros.inputmethod",
        "com.oppo.inputmethod"
    )
    private fun inputMethodPackages(): Set<String> {
        // An empty set means "not resolved yet". The fallback is never empty, so after one resolve
        // the set is not re-read. A newly installed keyboard is picked up only when
        // onServiceConnected resolves again.
        if (imeCache.isEmpty()) imeCache = resolveImePackages()
        return imeCache
    }
    private fun resolveImePackages(): Set<String> {
        val out = imeFallback.toMutableSet()
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.inputMethodList?.forEach { out.add(it.packageName) }
            imm?.enabledInputMethodList?.forEach { out.add(it.packageName) }
        } catch (_: Exception) {}
        try {
            val def = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            // DEFAULT_INPUT_METHOD holds a flattened component such as "pkg/.Service", so only the
            // package part is kept.
            if (!def.isNullOrEmpty()) out.add(def.substringBefore("/"))
        } catch (_: Exception) {}
        return out
    }

    // NEVER kick from a non-app surface (keyboard/system window). Either check is enough:
    //   1) class name like InputMethod / SoftInputWindow
    //   2) the event's window in getWindows() is an input method, system, accessibility overlay
    //      or split-screen divider window
    private fun isNonAppWindow(event: AccessibilityEvent): Boolean {
        val cls = event.className?.toString() ?: ""
        if (cls.contains("inputmethod", ignoreCase = true) ||
            cls.contains("SoftInputWindow", ignoreCase = true)
        ) return true
        try {
            // getWindows() relies on FLAG_RETRIEVE_INTERACTIVE_WINDOWS. If no window has the
            // event's id, the event counts as an app window.
            getWindows()?.firstOrNull { it.id == event.windowId }?.let {
                val t = it.type
                if (t == AccessibilityWindowInfo.TYPE_INPUT_METHOD ||
                    t == AccessibilityWindowInfo.TYPE_SYSTEM ||
                    t == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY ||
                    t == AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER
                ) return true
            }
        } catch (_: Exception) {}
        return false
    }

    // App GỌI ĐIỆN / NHẮN TIN: khi đang khoá, được phép.
    // Resolve từ app gọi mặc định + app nhắn tin mặc định của máy, cộng fallback.
    private fun communicationPackages(): Set<String> {
        if (commCache.isEmpty()) commCache = resolveCommPackages()
        return commCache
    }
    private fun resolveCommPackages(): Set<String> {
        val out = commFallback.toMutableSet()
        try {
            val tm = getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            tm?.defaultDialerPackage?.let { out.add(it) }
        } catch (_: Exception) {}
        try {
            Telephony.Sms.getDefaultSmsPackage(this)?.let { out.add(it) }
        } catch (_: Exception) {}
        return out
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // If serviceInfo is null nothing is changed. The assignment to flags replaces any flags
        // declared elsewhere rather than adding to them.
        serviceInfo?.apply {
            eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                         AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            // Events of the same type are delivered at most once per 100 ms.
            notificationTimeout = 100
            // Needed so getWindows() works in isNonAppWindow.
            flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        }?.let { serviceInfo = it }
        // AppBlocker is initialised before instance is published, so kickBlockedForegroundAppNow()
        // never reaches AppBlocker before init.
        AppBlocker.init(applicationContext)
        // resolve app gọi/nhắn + bàn phím ngay lúc kết nối
        commCache = resolveCommPackages()
        imeCache = resolveImePackages()
        instance = this
        Log.i(TAG, "ChildAccessibilityService đã kết nối và sẵn sàng.")
        showPersistentNotification()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Only window-state changes are acted on. Content-change events are still delivered
        // because of the event mask, but they stop here.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return

        // MASTER KILL SWITCH: phụ huynh tắt giám sát → bỏ qua MỌI chặn/gỡ (dùng bình thường).
        if (SecurityStore.isMasterDisabled(applicationContext)) return

        // ─── 0. GỠ APP (PackageInstaller) — yêu cầu PIN ─────
        if (pkg in installerPackages) {
            // isShowing() keeps a second PIN prompt from stacking on one already open. The 1.5 s
            // throttle below covers the time before it appears.
            if (!SecurityStore.isGranted(applicationContext) && !PinPromptActivity.isShowing()) {
                val now = System.currentTimeMillis()
                if (now - lastGuardAt >= GUARD_THROTTLE_MS) {
                    lastGuardAt = now
                    val label = extractAppLabel(event)
                    Log.i(TAG, "Phát hiện gỡ app ($label) → yêu cầu PIN")
                    PinPromptActivity.launch(applicationContext, label)
                }
            }
            return
        }

        if (pkg == ownPackage) return
        if (isNonAppWindow(event)) return      // keyboard / non-app surface — never block or kick
        if (pkg in inputMethodPackages()) return   // current keyboard package (OEM-agnostic)

        // ─── 0b. CÀI ĐẶT — chỉ bọc PIN khi đang chỉnh quyền Child Safe, không bao giờ chặn ────
        if (pkg in settingsPackages) {
            maybeGuardSettings()
            return
        }

        // ─── 1. WHITELIST HỆ THỐNG — tuyệt đối không đóng ───
        if (pkg in systemWhitelist) return

        // ─── Khi đang khoá: app GỌI ĐIỆN & NHẮN TIN luôn được phép ─
        if (AppBlocker.isLocked() && pkg in communicationPackages()) return

        // ─── 2. BLOCKLIST — nếu app bị khoá mới tìm cách đóng ─────
        if (AppBlocker.isBlocked(pkg)) {
            val now = System.currentTimeMillis()
            // This throttle is shared across all packages. A different blocked app opened within
            // 800 ms is not kicked by this event; kickBlockedForegroundAppNow() bypasses the
            // throttle.
            if (now - lastBlockedAt < BLOCK_THROTTLE_MS) return
            lastBlockedAt = now

            // Trình duyệt bị chặn → mở Trình duyệt an toàn thay vì quay về Home
            if (SecurityStore.browserRedirectPackages(applicationContext).contains(pkg)) {
                Log.i(TAG, "Chặn trình duyệt $pkg → mở Trình duyệt an toàn")
                lastLoggedBlock = pkg
                // The Toast is posted to the main looper so it is created on a thread with a
                // Looper.
                Handler(Looper.getMainLooper()).post {
                    try {
                        Toast.makeText(
                            applicationContext,
                            "Hãy dùng Trình duyệt an toàn của IxreVia.",
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (_: Exception) {}
                }
                openSafeBrowser()
                return
            }
            if (pkg != lastLoggedBlock) {
                Log.i(TAG, "Chặn app: $pkg → quay về Home")
                lastLoggedBlock = pkg
            }

            goToHome()
            showBlockedToast(pkg)
            notifyBlocked(pkg)
        } else {
            // Clearing this lets the next block of the same package be logged again after any
            // allowed app was seen.
            if (lastLoggedBlock.isNotEmpty()) lastLoggedBlock = ""
        }
    }

    private var lastLoggedBlock = ""

    private val GUARD_THROTTLE_MS = 1500L
    private val BLOCK_THROTTLE_MS = 800L

    // Tránh spam thông báo cùng 1 app
    private val NOTIFY_THROTTLE_MS = 5000L
    private var lastNotifyMap = mutableMapOf<String, Long>()

    private fun goToHome() {
        // GLOBAL_ACTION_HOME = tương đương nhấn nút Home
        performGlobalAction(GLOBAL_ACTION_HOME)
    }

    private fun extractAppLabel(event: AccessibilityEvent): String {
        val labels = event.text.map { it.toString() }
        // Takes the first event text 2 to 40 characters long, e.g. an app name shown in the
        // uninstall dialog. Otherwise it uses a generic phrase.
        return labels.firstOrNull { it.isNotBlank() && it.length in 2..40 }
            ?: "một ứng dụng"
    }

    /** Hiện Toast khi chặn app. Throttle 2.5s. */
    private fun showBlockedToast(pkg: String) {
        val now = System.currentTimeMillis()
        // A single 2.5 s throttle for all packages, separate from the per-package notification
        // throttle.
        if (now - lastToastAt < 2_500L) return
        lastToastAt = now
        val name = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        } catch (_: Exception) { "Ứng dụng" }
        try {
            Toast.makeText(applicationContext, "🔒 \"$name\" đang bị khóa", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {}
    }

    /** Bắn thông báo khi chặn app (throttle theo từng app). */
    private fun notifyBlocked(pkg: String) {
        val now = System.currentTimeMillis()
        // A package with no entry counts as last notified at 0, so its first block always
        // notifies.
        if (now - (lastNotifyMap[pkg] ?: 0L) < NOTIFY_THROTTLE_MS) return
        lastNotifyMap[pkg] = now

        val appName = try {
            packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(pkg, 0)
            ).toString()
        } catch (_: Exception) { pkg }

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(nm)

        val notif = NotificationCompat.Builder(this, CHANNEL_BLOCK)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("App bị chặn")
            .setContentText("Trẻ cố mở: $appName")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        // Each package gets its own notification id, so blocking one app does not replace
        // another's alert. A repeat block of the same app replaces its own alert. hashCode() may
        // be negative and the sum wraps on Int overflow.
        nm.notify(NOTIFY_ID_BLOCK + pkg.hashCode(), notif)
    }

    /** Thông báo cố định; bấm để mở MainActivity. */
    private fun showPersistentNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(nm)
        val openMain = Intent(this, MainActivity::class.java).apply {
            putExtra("open_from_notification", true)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is
        // required from Android 12.
        val pi = android.app.PendingIntent.getActivity(
            this,
            0,
            openMain,
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )
        val hidden = SecurityStore.isUiHidden(applicationContext)
        val notif = NotificationCompat.Builder(this, CHANNEL_BLOCK)
            .setSmallIcon(R.drawable.ic_leaf)
            .setContentTitle("Child Safe")
            .setContentText(
                if (hidden) "Nhấn biểu tượng lá để mở app"
                else "Giám sát đang bật — bấm «Chạy ẩn» trong app"
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
        nm.notify(NOTIFY_ID_PERSISTENT, notif)
    }

    private fun cancelPersistentNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFY_ID_PERSISTENT)
    }

    private fun ensureChannel(nm: NotificationManager) {
        // Channels exist only from Android O. Creating an existing channel again only updates its
        // name and description.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_BLOCK,
                "Child Safe Alerts",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Thông báo khi app bị chặn" }
            nm.createNotificationChannel(ch)
        }
    }

    override fun onInterrupt() {
        Log.w(TAG, "AccessibilityService bị interrupt.")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The field is cleared only if it still points here, so a newer connected instance is not
        // dropped.
        if (instance === this) instance = null
        cancelPersistentNotification()
        Log.w(TAG, "AccessibilityService đã bị dừng! Phụ huynh không còn kiểm soát được.")
    }

    /** Đá app đang trên màn hình nếu nó bị chặn. */
    private fun kickIfCurrentBlocked() {
        try {
            val pkg = rootInActiveWindow?.packageName?.toString() ?: return
            // Installer and Settings windows are never kicked here, and unlike the event path no
            // PIN prompt is raised for them.
            if (pkg == ownPackage || pkg in installerPackages || pkg in settingsPackages) return
            if (pkg in systemWhitelist) return
            if (pkg in inputMethodPackages()) return   // never kick the keyboard
            // khi đang khoá: app gọi điện & nhắn tin luôn được phép
            if (AppBlocker.isLocked() && pkg in communicationPackages()) return
            if (AppBlocker.isBlocked(pkg)) {
                // Unlike the event path, this is not throttled and always notifies subject to the
                // per-app limit.
                if (SecurityStore.browserRedirectPackages(applicationContext).contains(pkg)) openSafeBrowser() else goToHome()
                showBlockedToast(pkg)
                notifyBlocked(pkg)
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    /** Mở Trình duyệt an toàn của app; không mở được thì quay về Home. */
    private fun openSafeBrowser() {
        try {
            // If the app has no launcher intent, fall back to Home rather than leave the blocked
            // browser showing.
            val launch = packageManager.getLaunchIntentForPackage(ownPackage) ?: run {
                goToHome()
                return
            }
            // REORDER_TO_FRONT brings an existing activity forward instead of stacking a new one.
            // The extra tells it to show the safe browser.
            launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            launch.putExtra("open_safe_browser", true)
            startActivity(launch)
        } catch (_: Exception) {
            goToHome()
        }
    }

    // ── Bảo vệ PIN: phát hiện chỉnh quyền Child Safe trong Cài đặt ──
    private fun maybeGuardSettings() {
        if (!SecurityStore.isAppGuardActive(applicationContext)) return
        if (!SecurityStore.hasPin(applicationContext)) return
        if (SecurityStore.isGranted(applicationContext)) return
        if (PinPromptActivity.isShowing()) return
        val now = System.currentTimeMillis()
        // The timestamp is updated only after the window is found to mention the app. Settings
        // screens that don't mention it never use up the throttle window.
        if (now - lastSettingsGuardAt < GUARD_THROTTLE_MS) return
        if (!windowMentionsIxreVia()) return
        lastSettingsGuardAt = now
        Log.i(TAG, "Phát hiện chỉnh quyền Child Safe trong Cài đặt → yêu cầu PIN")
        PinPromptActivity.launch(applicationContext, appLabel())
    }

    private fun appLabel(): String {
        return try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(ownPackage, 0)).toString()
        } catch (_: Exception) { "Child Safe" }
    }

    // Màn hình Cài đặt hiện tại có nhắc tới tên app không
    private fun windowMentionsIxreVia(): Boolean {
        // rootInActiveWindow can be null or throw while windows change. Either case means no
        // match.
        val root = try {
            rootInActiveWindow
        } catch (_: Exception) {
            null
        }
        if (root == null) return false
        // The label is lowercased like the haystack. The fixed spellings still match if the label
        // lookup falls back or is localized.
        val needles = listOf(appLabel().lowercase(Locale.ROOT), "child safe", "ixrevia")
        return try {
            nodeContainsText(root, needles, 0)
        } catch (_: Exception) {
            false
        }
    }

    // Duyệt cây node (sâu tối đa 24), so text + contentDescription (chữ thường) với needles
    private fun nodeContainsText(node: AccessibilityNodeInfo?, needles: List<String>, depth: Int): Boolean {
        // Depth 0 is the root, so at most 25 levels are searched. Deeper nodes are never matched,
        // which bounds the recursion.
        if (node == null || depth > 24) return false
        val text = node.text?.toString() ?: ""
        val desc = node.contentDescription?.toString() ?: ""
        val haystack = "$text $desc".lowercase(Locale.ROOT)
        // Blank needles are skipped because contains("") is true for every string and would match
        // any screen.
        if (haystack.isNotBlank() && needles.any { it.isNotBlank() && haystack.contains(it) }) return true
        for (i in 0 until node.childCount) {
            if (nodeContainsText(node.getChild(i), needles, depth + 1)) return true
        }
        return false
    }
}
