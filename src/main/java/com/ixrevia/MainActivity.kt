/*
 * Shows either the parent's settings form or, when the intent carries open_safe_browser, a WebView
 * browser panel in its place. onCreate first applies hidden mode, then fills the form from
 * AppBlocker and SecurityStore. save() writes the form back to both stores and then calls
 * ChildAccessibilityService so the new rules apply to whatever app is on screen. onNewIntent runs
 * showPanel again, so an instance that is already open switches panels. onResume refreshes the
 * protection status each time the screen comes back.
 */
package com.ixrevia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/** Màn hình phụ huynh; khi ChildAccessibilityService chặn một trình duyệt thì là Trình duyệt an toàn. */
class MainActivity : Activity() {

    /**
     * This field is never filled from storage; an empty value on save keeps the stored PIN,
     * because SecurityStore.save skips an empty pin.
     */
    private lateinit var pin: EditText
    private lateinit var blocked: EditText
    private lateinit var lock: Switch
    private lateinit var guard: Switch
    private lateinit var monitorOff: Switch
    private lateinit var hidden: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Chạy ẩn: mở từ launcher không hiện gì; chỉ thông báo cố định (hoặc trình duyệt an toàn) mở được.
        if (SecurityStore.isUiHidden(this) &&
            !intent.getBooleanExtra("open_from_notification", false) &&
            !intent.getBooleanExtra("open_safe_browser", false)
        ) {
            // Finishing before setContentView means nothing is drawn when a child opens the app
            // from the launcher in hidden mode.
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        // The notification permission is only a runtime permission from API 33 on, so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)

        pin = findViewById<EditText>(R.id.pin)!!
        blocked = findViewById<EditText>(R.id.blocked)!!
        lock = findViewById<Switch>(R.id.lock)!!
        guard = findViewById<Switch>(R.id.guard)!!
        monitorOff = findViewById<Switch>(R.id.monitor_off)!!
        hidden = findViewById<Switch>(R.id.hidden)!!
        AppBlocker.init(this)
        // Sorting gives a stable order, and one package per line matches the separators that
        // save() splits on.
        blocked.setText(AppBlocker.blockedPackages().sorted().joinToString("\n"))
        lock.isChecked = AppBlocker.isLocked()
        guard.isChecked = SecurityStore.isAppGuardActive(this)
        monitorOff.isChecked = SecurityStore.isMasterDisabled(this)
        hidden.isChecked = SecurityStore.isUiHidden(this)

        findViewById<Button>(R.id.open_settings)!!.setOnClickListener {
            ChildAccessibilityService.openAccessibilitySettings(this)
        }
        findViewById<Button>(R.id.save)!!.setOnClickListener { save() }

        val web = findViewById<WebView>(R.id.web)!!
        web.settings.safeBrowsingEnabled = true
        web.webViewClient = WebViewClient()   // mở trang ngay trong WebView
        val address = findViewById<EditText>(R.id.address)!!
        address.setOnEditorActionListener { _, _, _ ->
            val url = address.text.toString().trim()
            if (url.isNotEmpty()) web.loadUrl(if ("://" in url) url else "https://$url")
            true
        }
        showPanel(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the extras just received.
        setIntent(intent)
        showPanel(intent)
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.status)?.text =
            if (ChildAccessibilityService.isRunning(this)) "Bảo vệ đang bật"
            else "Bảo vệ đang tắt — hãy bật Child Safe trong Trợ năng"
    }

    private fun showPanel(intent: Intent) {
        val browser = intent.getBooleanExtra("open_safe_browser", false)
        // Exactly one of the two panels is visible; a missing extra means the parent panel.
        findViewById<View>(R.id.parent_panel)!!.visibility = if (browser) View.GONE else View.VISIBLE
        findViewById<View>(R.id.browser_panel)!!.visibility = if (browser) View.VISIBLE else View.GONE
    }

    private fun save() {
        // Splits on runs of whitespace, commas or semicolons; a leading separator yields an empty
        // first element, which the filter drops, so " a, b;;c\n" becomes {a, b, c}, and toSet
        // merges duplicates.
        val packages = blocked.text.split(Regex("[\\s,;]+")).filter { it.isNotEmpty() }.toSet()
        AppBlocker.save(this, packages, lock.isChecked)
        SecurityStore.save(this, pin.text.toString(), guard.isChecked, monitorOff.isChecked, hidden.isChecked)
        pin.text.clear()
        // The kick comes after both stores are written, so it sees the new list and lock state.
        ChildAccessibilityService.kickBlockedForegroundAppNow()
        Toast.makeText(this, "Đã lưu", Toast.LENGTH_SHORT).show()
    }
}
