/*
 * One Robolectric test that walks PinPromptActivity through empty, wrong and correct PINs. It
 * checks the field errors, whether the prompt finishes, and SecurityStore's grant. It also checks
 * that isShowing follows the lifecycle and that the grant expires once the shadow clock passes the
 * two-minute window.
 */
package com.ixrevia

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PinPromptActivityTest {
    /**
     * The PIN is stored first, because tryGrant rejects every PIN when none is saved.
     */
    @Test fun wrongOrEmptyPinKeepsPromptAndRightPinGrantsForAWhile() {
        val app = RuntimeEnvironment.getApplication()
        SecurityStore.save(app, "2468", appGuard = true, masterDisabled = false, uiHidden = false)
        PinPromptActivity.launch(app, "Roblox")
        val controller = Robolectric.buildActivity(PinPromptActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val prompt = controller.get()
        assertTrue(PinPromptActivity.isShowing())
        val pin = prompt.findViewById<EditText>(R.id.pin_input)!!
        val confirm = prompt.findViewById<Button>(R.id.pin_confirm)!!

        // An empty field and the wrong "1111" each set a different error, leave the prompt open
        // and grant nothing.
        confirm.performClick()
        assertEquals("Hãy nhập mã PIN", pin.error.toString())
        pin.setText("1111")
        confirm.performClick()
        assertEquals("Sai mã PIN", pin.error.toString())
        assertFalse(prompt.isFinishing)
        assertFalse(SecurityStore.isGranted(app))

        pin.setText("2468")
        confirm.performClick()
        assertTrue(prompt.isFinishing)
        assertTrue(SecurityStore.isGranted(app))
        // Stopping the controller runs onStop, which clears the showing flag.
        controller.pause().stop().destroy()
        assertFalse(PinPromptActivity.isShowing())
        // Three minutes is past the two-minute grant, so isGranted turns false.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        assertFalse(SecurityStore.isGranted(app))
    }
}
