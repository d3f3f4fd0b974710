/*
 * Robolectric tests that drive ChildAccessibilityService as the system would. connect() invokes
 * onServiceConnected by reflection, and open() posts a window-state event and drains the main
 * looper. Results are read from shadows: the count of HOME global actions, the latest toast,
 * posted notifications and the next started activity. setUp installs three apps and blocks two of
 * them, which leaves Duolingo as the unblocked control. Each test gets a new service, which
 * tearDown destroys.
 */
package com.ixrevia

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The service's own jobs, driven as Android drives a connected accessibility service. */
@RunWith(RobolectricTestRunner::class)
class ChildAccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service is created but not connected; each test decides when to call connect().
     */
    private val controller = Robolectric.buildService(ChildAccessibilityService::class.java).create()
    private val service = controller.get()
    /**
     * Both are getters, so every read reflects the current shadow state; homes counts all HOME
     * actions so far, not just the latest.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val homes get() = shadowOf(service).globalActionsPerformed.count { it == AccessibilityService.GLOBAL_ACTION_HOME }

    @Before fun setUp() {
        install("com.google.android.youtube", "YouTube")
        install("com.roblox.client", "Roblox")
        install("com.duolingo", "Duolingo")
        AppBlocker.save(app, setOf("com.google.android.youtube", "com.roblox.client"), locked = false)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    }

    @After fun tearDown() {
        controller.destroy()
    }

    /**
     * With browser = true, an activity with an ACTION_VIEW filter for http and https is added,
     * which is what SecurityStore.browserRedirectPackages queries.
     */
    private fun install(pkg: String, label: String, browser: Boolean = false) {
        val info = PackageInfo().apply {
            packageName = pkg
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        }
        shadowOf(app.packageManager).installPackage(info)
        if (browser) {
            val activity = ComponentName(pkg, "$pkg.Browser")
            shadowOf(app.packageManager).addActivityIfNotPresent(activity)
            shadowOf(app.packageManager).addIntentFilterForActivity(activity,
                IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addDataScheme("https") })
        }
    }

    private fun connect() = service.connect()

    /** A window of [pkg] comes to the front; the clock moves past every throttle first. */
    private fun open(pkg: String, cls: String = "$pkg.MainActivity", text: String? = null) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
            className = cls
            text?.let { this.text.add(it) }
        })
        // Draining the main looper runs any work the event posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Callers pass the app label, such as "YouTube", since the alert text is matched against the
     * label and not the package name.
     */
    private fun blockedAlert(pkg: String) = nm.allNotifications.firstOrNull {
        it.extras.getString(Notification.EXTRA_TEXT) == "Trẻ cố mở: $pkg"
    }

    /**
     * Notification 9001 must be ongoing, and tapping it must open MainActivity with
     * open_from_notification, the extra that gets past MainActivity's hidden-mode check.
     */
    @Test fun connectingPostsOngoingNotificationThatOpensParentScreen() {
        connect()
        val n = nm.getNotification(9001)
        assertEquals("Child Safe", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_leaf, n.smallIcon.resId)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("open_from_notification", false))
    }

    /**
     * After destroy, kicking must do nothing even though a blocked app owns the active window.
     */
    @Test fun destroyRemovesNotificationAndStopsKickNow() {
        connect()
        controller.destroy()
        assertNull(nm.getNotification(9001))
        shadowOf(service).setRootInActiveWindow(node("com.google.android.youtube", null))
        ChildAccessibilityService.kickBlockedForegroundAppNow()
        assertEquals(0, homes)
    }

    /**
     * Each blocked app that opens adds exactly one HOME, so the count goes 1, then 2.
     */
    @Test fun blockedAppsAreSentHomeWithToastAndAlert() {
        connect()
        open("com.google.android.youtube")
        assertEquals(1, homes)
        assertEquals("🔒 \"YouTube\" đang bị khóa", ShadowToast.getTextOfLatestToast())
        assertEquals("App bị chặn", blockedAlert("YouTube")!!.extras.getString(Notification.EXTRA_TITLE))
        open("com.roblox.client")
        assertEquals(2, homes)
        assertEquals("🔒 \"Roblox\" đang bị khóa", ShadowToast.getTextOfLatestToast())
        assertTrue(blockedAlert("Roblox") != null)
    }

    /**
     * None of these may act: an unblocked app, this app itself, a keyboard package, a soft-input
     * window class owned by a blocked package, and the launcher.
     */
    @Test fun unblockedOwnKeyboardLauncherAndNonAppWindowsPass() {
        connect()
        open("com.duolingo")
        open(app.packageName)
        open("com.google.android.inputmethod.latin")
        open("com.google.android.youtube", cls = "android.inputmethodservice.SoftInputWindow")
        open("com.android.launcher3")
        assertEquals(0, homes)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    /**
     * AppBlocker.isBlocked is true for every package while locked, so the pass for the dialer and
     * messaging is expected to come from the service itself.
     */
    @Test fun lockBlocksEveryAppButCallsAndSms() {
        AppBlocker.save(app, emptySet(), locked = true)
        connect()
        open("com.android.dialer")
        open("com.google.android.apps.messaging")
        assertEquals(0, homes)
        open("com.duolingo")
        assertEquals(1, homes)
    }

    /**
     * With monitoring off, neither blocking nor the uninstall PIN prompt may happen.
     */
    @Test fun monitoringOffLeavesBlockedAppAlone() {
        SecurityStore.save(app, "", appGuard = false, masterDisabled = true, uiHidden = false)
        connect()
        open("com.google.android.youtube")
        open("com.android.packageinstaller", text = "YouTube")
        assertEquals(0, homes)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Before connect, kicking does nothing; after connect, only a blocked root window adds a HOME,
     * so the count stays 1 once Duolingo is on top.
     */
    @Test fun kickNowSendsAwayBlockedActiveWindowOnlyWhileConnected() {
        shadowOf(service).setRootInActiveWindow(node("com.google.android.youtube", null))
        ChildAccessibilityService.kickBlockedForegroundAppNow()
        assertEquals(0, homes)
        connect()
        ChildAccessibilityService.kickBlockedForegroundAppNow()
        assertEquals(1, homes)
        shadowOf(service).setRootInActiveWindow(node("com.duolingo", null))
        ChildAccessibilityService.kickBlockedForegroundAppNow()
        assertEquals(1, homes)
    }

    /**
     * A blocked browser is not sent home; MainActivity opens with open_safe_browser instead.
     */
    @Test fun blockedBrowserOpensSafeBrowser() {
        install("com.android.chrome", "Chrome", browser = true)
        AppBlocker.save(app, setOf("com.android.chrome"), locked = false)
        connect()
        open("com.android.chrome")
        assertEquals(0, homes)
        assertEquals("Hãy dùng Trình duyệt an toàn của IxreVia.", ShadowToast.getTextOfLatestToast())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("open_safe_browser", false))

        // The intent the service started is fed back into a real MainActivity to check the browser
        // panel it selects.
        val screen = Robolectric.buildActivity(MainActivity::class.java, started).setup()
        val browser = screen.get()
        assertEquals(View.VISIBLE, browser.findViewById<View>(R.id.browser_panel)!!.visibility)
        assertEquals(View.GONE, browser.findViewById<View>(R.id.parent_panel)!!.visibility)
        val web = browser.findViewById<WebView>(R.id.web)!!
        val address = browser.findViewById<EditText>(R.id.address)!!
        address.setText("example.org")
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.org", shadowOf(web).lastLoadedUrl)
        // The notification intent lacks open_safe_browser, so onNewIntent switches the same
        // instance back to the parent panel.
        screen.newIntent(shadowOf(nm.getNotification(9001).contentIntent).savedIntent)
        assertEquals(View.VISIBLE, browser.findViewById<View>(R.id.parent_panel)!!.visibility)
    }

    /**
     * The PIN is prompted for once, is not prompted for again while the prompt is showing, and is
     * not prompted for while the grant lasts. Each open() advances only 10 seconds, well inside
     * the two-minute grant.
     */
    @Test fun uninstallWindowAsksForPinUntilGranted() {
        SecurityStore.save(app, "2468", appGuard = false, masterDisabled = false, uiHidden = false)
        connect()
        open("com.android.packageinstaller", text = "Roblox")
        val prompt = Robolectric.buildActivity(PinPromptActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertTrue(prompt.get().findViewById<TextView>(R.id.pin_label)!!.text.contains("Roblox"))
        open("com.android.packageinstaller", text = "Roblox")
        assertNull(shadowOf(app).nextStartedActivity)   // already showing
        prompt.get().findViewById<EditText>(R.id.pin_input)!!.setText("2468")
        prompt.get().findViewById<Button>(R.id.pin_confirm)!!.performClick()
        // Stopping clears the showing flag, so the last open relies on the grant alone to suppress
        // a prompt.
        prompt.pause().stop().destroy()
        open("com.android.packageinstaller", text = "Roblox")
        assertNull(shadowOf(app).nextStartedActivity)   // granted
    }

    /**
     * The active window's root text decides the case: "Wi-Fi" does not prompt, "Child Safe" does,
     * and turning the guard off removes the prompt again.
     */
    @Test fun settingsScreenAboutTheAppAsksForPinOnlyWhenGuarded() {
        SecurityStore.save(app, "2468", appGuard = true, masterDisabled = false, uiHidden = false)
        connect()
        shadowOf(service).setRootInActiveWindow(node("com.android.settings", "Wi-Fi"))
        open("com.android.settings")
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(service).setRootInActiveWindow(node("com.android.settings", "Child Safe"))
        open("com.android.settings")
        assertEquals(PinPromptActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        SecurityStore.save(app, "", appGuard = false, masterDisabled = false, uiHidden = false)
        open("com.android.settings")
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

/**
 * The node's text is null where only the package matters.
 */
fun node(pkg: String, text: String?) = AccessibilityNodeInfo().apply { packageName = pkg; this.text = text }

/** What Android does once the service is enabled in Accessibility settings. */
fun ChildAccessibilityService.connect() = AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
    .run { isAccessible = true; invoke(this@connect) }
