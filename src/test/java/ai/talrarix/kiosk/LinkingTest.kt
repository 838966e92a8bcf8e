package ai.talrarix.kiosk

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Linking the kiosk to a relative's account, the family invite and the subscription, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LinkingTest {
    /**
     * Reads every text in the latest dialog and returns the digits of the first one that is
     * exactly "Código: " followed by six digits. It returns null while no such dialog or text
     * exists, so it serves as a waitUntil condition.
     */
    private fun code(): String? = ShadowDialog.getLatestDialog()?.texts()?.firstNotNullOfOrNull { Regex("^Código: (\\d{6})$").find(it)?.groupValues?.get(1) }

    /**
     * Runs settings, then link, then consent, then the code is shown and the backend approves it.
     * No test pays for this token, so the kiosk must end up linked but expired, with the overlay
     * up and the doctor view gone.
     */
    @Test
    fun relativeApprovesTheQrAndTheUnpaidKioskShowsTheSubscriptionOverlay() {
        val k = startKiosk().get()
        k.findViewById<View>(R.id.tileSettings).performClick()
        latestDialog().tap(k.getString(R.string.kc_link_title))
        latestDialog().tap(k.getString(R.string.k_consent_yes))
        waitUntil(stepMs = 50) { code() != null }
        assertTrue(backend.approvePairRequest(code()!!, "Carmen"))
        waitUntil(stepMs = 50) { config.isLinkedToTalrarix }
        assertTrue(config.deviceToken in backend.tokens)
        assertEquals("Carmen", config.linkedPatientName)
        assertEquals(k.getString(R.string.kv_linked_ready), k.lastSpoken())
        waitUntil(stepMs = 50) { k.subscriptionOverlay != null }
        assertTrue(config.subscriptionExpired)
        assertEquals(View.GONE, k.doctorView.visibility)
    }

    @Test
    fun sixDigitCodeRefusesWrongLengthAndWrongCodeThenLinksAndUnlinks() {
        // With a consent time already stored, showTalrarixLinkDialog leads to the code without the
        // consent tap that the test above needs.
        config.elderConsentAt = 1L
        val k = startKiosk().get()
        k.showTalrarixLinkDialog()
        waitUntil(stepMs = 50) { code() != null }
        latestDialog().tap(k.getString(R.string.kc_have_code))
        val dialog = latestDialog() as AlertDialog
        val input = latestDialog().views().filterIsInstance<EditText>().first()
        // Clicks the positive button directly rather than through press(), so nothing idles here;
        // the dialog stays open and the same input takes each new attempt.
        fun submit(code: String) { input.setText(code); dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        submit("12345")
        // A five-digit entry is refused at once, with no wait, so the length check runs before any
        // request goes out.
        assertEquals(k.getString(R.string.kc_code_6), input.error)
        submit("000000")
        // A well-formed but unknown code only fails once the backend's reply has come back, hence
        // the wait.
        waitUntil(stepMs = 50) { input.error == k.getString(R.string.kc_err_bad_code) }
        submit(backend.createPairingCode("Carmen"))
        waitUntil(stepMs = 50) { config.isLinkedToTalrarix }
        assertEquals("Carmen", config.linkedPatientName)
        assertEquals(k.getString(R.string.kv_linked_ready), k.lastSpoken())
        waitUntil(stepMs = 50) { k.subscriptionOverlay != null }
        k.findViewById<View>(R.id.tileSettings).performClick()
        latestDialog().tap(k.getString(R.string.kc_link_title))
        // Unlinking takes effect synchronously: the link flag and the overlay are both cleared by
        // the time the tap returns.
        latestDialog().tap(k.getString(R.string.kc_unlink))
        assertFalse(config.isLinkedToTalrarix)
        assertNull(k.subscriptionOverlay)
    }

    @Test
    fun aTokenTheBackendNoLongerKnowsUnlinksTheKiosk() {
        val k = startKiosk().get()
        // The token is stored without ever being paired, so the backend does not know it; the
        // refresh's reply alone must unlink the kiosk and make it say so.
        config.linkToTalrarix("forgotten", "Carmen")
        k.refreshToday(true)
        waitUntil(stepMs = 50) { !config.isLinkedToTalrarix }
        assertEquals(k.getString(R.string.kv_unlinked_tablet), k.spoken().last())
    }

    @Test
    fun familyInviteShowsTheCodeFromTheBackend() {
        linkDevice()
        val k = startKiosk().get()
        k.findViewById<View>(R.id.tileSettings).performClick()
        latestDialog().tap(k.getString(R.string.kc_add_family))
        // The settings menu is a dialog too, so the wait needs an AlertDialog that also carries a
        // code.
        waitUntil(stepMs = 50) { ShadowDialog.getLatestDialog() is AlertDialog && code() != null }
        assertTrue(k.getString(R.string.kc_add_family) in latestDialog().texts())
    }

    @Test
    fun unpaidKioskKeepsItsVoiceStoppedUntilTheSubscriptionIsPaid() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val token = linkDevice(paid = false)
        val c = startKiosk(voiceReady = false)
        val k = c.get()
        waitUntil(stepMs = 50) { k.subscriptionOverlay != null }
        assertEquals(View.GONE, k.doctorView.visibility)
        // The status text is blanked before pause and resume; it staying blank shows that an
        // unpaid kiosk does not restart listening on resume.
        k.tvVoiceStatus.text = ""
        c.pause().resume()
        assertEquals("", k.tvVoiceStatus.text.toString())
        backend.paidTokens += token
        // Moving the clock a full SYNC_MS lets the kiosk's periodic sync ask again and see the
        // token as paid.
        passMs(MainActivity.SYNC_MS)
        waitUntil(stepMs = 50) { k.subscriptionOverlay == null }
        assertFalse(config.subscriptionExpired)
        assertEquals(View.VISIBLE, k.doctorView.visibility)
        assertEquals(k.getString(R.string.kv_press_talk), k.tvVoiceStatus.text.toString())
    }
}
