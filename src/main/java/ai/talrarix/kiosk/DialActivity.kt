/*
 * Shows a full-screen dialler whose layout is built in code: a phone-number field, a tall call
 * button and a cancel button stacked in one vertical column. The field starts with the
 * scheme-specific part of the launching intent's data URI, or empty when there is none. Pressing
 * call hands the field text to placeCall. placeCall keeps only dialable characters, checks the
 * CALL_PHONE permission and asks TelecomManager to place the call, then closes the activity.
 * Cancel just finishes the activity.
 */
package ai.talrarix.kiosk

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

/**
 * Dialler: a minimal number field + call button that places a real call
 * via the system telecom service. It only needs CALL_PHONE permission to
 * place the call itself; without it a toast is shown instead.
 */
class DialActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// 24dp converted to pixels; at density 2.0 this is 48px, and it is reused for the column
		// padding and the button spacing.
		val pad = (24 * resources.displayMetrics.density).toInt()

		val field = EditText(this).apply {
			inputType = InputType.TYPE_CLASS_PHONE
			textSize = 34f
			gravity = Gravity.CENTER
			hint = getString(R.string.k_dial_hint)
			// Pre-fill from the intent's data URI (e.g. a tel: link), if any;
			// editable either way.
			setText(intent?.data?.schemeSpecificPart ?: "")
		}

		val callBtn = MaterialButton(this).apply {
			text = getString(R.string.k_dial_call)
			textSize = 28f
			setBackgroundColor(ContextCompat.getColor(context, R.color.c_green))
			setOnClickListener { placeCall(field.text.toString()) }
		}

		val cancelBtn = MaterialButton(this).apply {
			text = getString(R.string.k_dial_cancel)
			textSize = 22f
			setOnClickListener { finish() }
		}

		val col = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			gravity = Gravity.CENTER
			setPadding(pad, pad, pad, pad)
			addView(field, LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
			// The call button is fixed at 96dp tall, so at density 2.0 it is 192px, with a full
			// pad above it.
			addView(callBtn, LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(96 * resources.displayMetrics.density).toInt()).apply {
					topMargin = pad
				})
			addView(cancelBtn, LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
					// The cancel button gets only half the spacing; 48px padding gives a 24px gap.
					topMargin = pad / 2
				})
		}
		setContentView(col)
	}

	private fun placeCall(raw: String) {
		// Keeps digits and + * #, so spaces, brackets and dashes vanish; "(12) 34-5" becomes
		// "12345".
		val number = raw.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
		// With nothing dialable left, the method returns and the screen stays open for editing.
		if (number.isEmpty()) return

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Not granted: tell the user instead of silently failing.
			Toast.makeText(this, getString(R.string.k_call_no_perm), Toast.LENGTH_LONG).show()
			return
		}

		// When no telecom service is returned, no call is made but the activity still finishes.
		val telecom = getSystemService(TelecomManager::class.java)
		telecom?.placeCall(Uri.fromParts("tel", number, null), null)
		finish()
	}
}
