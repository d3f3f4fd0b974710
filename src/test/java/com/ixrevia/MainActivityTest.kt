/*
 * Tests that use MainActivity through its widgets and check the effects in AppBlocker,
 * SecurityStore and a connected ChildAccessibilityService. Each screen() call builds a fully
 * set-up activity, so a second call shows what a reopened screen reads back from storage. Tests
 * that need the service connect it, read its notification or HOME actions, and destroy it before
 * going on.
 */
package com.ixrevia

import android.app.NotificationManager
import android.content.ComponentName
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The parent's screen, used as a parent would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun screen(intent: android.content.Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.save() = findViewById<Button>(R.id.save)!!.performClick()
    private fun MainActivity.switch(id: Int) = findViewById<Switch>(id)!!

    /**
     * Save must store the list and PIN, and must also kick the blocked Roblox window at once with
     * a single HOME. The service is destroyed before the later saves, so they cause no more kicks.
     */
    @Test fun savedSettingsDriveBlockingAndSurviveANewScreen() {
        val service = Robolectric.buildService(ChildAccessibilityService::class.java).create()
        service.get().connect()
        shadowOf(service.get()).setRootInActiveWindow(node("com.roblox.client", null))
        val first = screen()
        first.findViewById<EditText>(R.id.blocked)!!.setText("com.google.android.youtube\ncom.roblox.client")
        first.findViewById<EditText>(R.id.pin)!!.setText("2468")
        first.save()
        assertTrue(AppBlocker.isBlocked("com.google.android.youtube"))
        assertTrue(AppBlocker.isBlocked("com.roblox.client"))
        assertFalse(AppBlocker.isBlocked("com.duolingo"))
        assertEquals(listOf(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(service.get()).globalActionsPerformed)   // Lưu kicks the blocked app on screen
        assertTrue(SecurityStore.tryGrant(app, "2468"))
        service.destroy()

        first.switch(R.id.lock).isChecked = true
        // The PIN field is empty on these later saves, so the stored PIN survives, which hasPin
        // confirms below.
        first.save()
        assertTrue(AppBlocker.isBlocked("com.duolingo"))
        first.switch(R.id.monitor_off).isChecked = true
        first.save()
        assertTrue(SecurityStore.isMasterDisabled(app))

        val again = screen()
        // The typed order survives the round trip only because "com.google…" sorts before
        // "com.roblox…".
        assertEquals("com.google.android.youtube\ncom.roblox.client", again.findViewById<EditText>(R.id.blocked)!!.text.toString())
        assertTrue(again.switch(R.id.lock).isChecked)
        assertTrue(again.switch(R.id.monitor_off).isChecked)
        assertTrue(SecurityStore.hasPin(app))
    }

    /**
     * Hidden mode closes a launcher-style screen at once, but the notification's intent opens it
     * with the parent panel.
     */
    @Test fun hiddenModeShowsNothingFromLauncherButTheNotificationOpensTheScreen() {
        val first = screen()
        first.switch(R.id.hidden).isChecked = true
        first.save()
        assertTrue(screen().isFinishing)

        val service = Robolectric.buildService(ChildAccessibilityService::class.java).create()
        service.get().connect()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(9001)
        val opened = screen(shadowOf(notification.contentIntent).savedIntent)
        service.destroy()
        assertFalse(opened.isFinishing)
        assertEquals(View.VISIBLE, opened.findViewById<View>(R.id.parent_panel)!!.visibility)
    }

    /**
     * Each status() call builds a new screen, so onResume reads the accessibility setting again
     * after it is changed.
     */
    @Test fun statusFollowsAccessibilitySettingAndButtonOpensThem() {
        val status = { screen().findViewById<TextView>(R.id.status)!!.text.toString() }
        assertTrue(status().startsWith("Bảo vệ đang tắt"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, ChildAccessibilityService::class.java).flattenToString())
        assertEquals("Bảo vệ đang bật", status())
        screen().findViewById<Button>(R.id.open_settings)!!.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
