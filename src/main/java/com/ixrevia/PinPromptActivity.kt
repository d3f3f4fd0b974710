/*
 * Asks for the parent PIN behind a label and finishes only when SecurityStore.tryGrant accepts it;
 * tryGrant records a time-limited grant. A companion flag is set from onStart to onStop, so other
 * code can check isShowing() before launching a second prompt. launch adds FLAG_ACTIVITY_NEW_TASK
 * so it can be started from a context that is not an activity.
 */
package com.ixrevia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/** Hỏi PIN phụ huynh trước khi cho gỡ app hoặc chỉnh quyền Child Safe trong Cài đặt. */
class PinPromptActivity : Activity() {

    companion object {
        private const val EXTRA_LABEL = "label"

        /**
         * Volatile, so a read from another thread sees the latest lifecycle write.
         */
        @Volatile private var showing = false

        fun launch(context: Context, label: String) {
            context.startActivity(
                Intent(context, PinPromptActivity::class.java)
                    .putExtra(EXTRA_LABEL, label)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        fun isShowing() = showing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_prompt)
        val label = intent.getStringExtra(EXTRA_LABEL) ?: ""
        findViewById<TextView>(R.id.pin_label)!!.text = "Nhập mã PIN phụ huynh để tiếp tục: $label"
        val input = findViewById<EditText>(R.id.pin_input)!!
        findViewById<Button>(R.id.pin_confirm)!!.setOnClickListener {
            val pin = input.text.toString()
            when {
                pin.isEmpty() -> input.error = "Hãy nhập mã PIN"
                // tryGrant is false for a wrong PIN and also when no PIN is stored, so the prompt
                // stays open in both cases.
                SecurityStore.tryGrant(this, pin) -> finish()
                else -> input.error = "Sai mã PIN"
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart and cleared in onStop, so the flag covers only the span in which the
        // prompt is visible.
        showing = true
    }

    override fun onStop() {
        super.onStop()
        showing = false
    }
}
