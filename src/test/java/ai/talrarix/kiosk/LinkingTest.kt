package ai.talrarix.kiosk

import ai.talrarix.kiosk.KioskSteps.config
import ai.talrarix.kiosk.KioskSteps.device
import ai.talrarix.kiosk.KioskSteps.spoken
import ai.talrarix.kiosk.KioskSteps.start
import ai.talrarix.kiosk.KioskSteps.tap
import ai.talrarix.kiosk.KioskSteps.texts
import ai.talrarix.kiosk.KioskSteps.top
import ai.talrarix.kiosk.KioskSteps.until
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Linking the kiosk to a relative's account, the family invite and the subscription, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LinkingTest {
    private val backend = StandIns.backend

    private fun code(): String? = ShadowDialog.getLatestDialog()?.let { texts(top()) }?.firstNotNullOfOrNull { Regex("^Código: (\\d{6})$").find(it)?.groupValues?.get(1) }

    @Test
    fun relativeApprovesTheQrAndTheUnpaidKioskShowsTheSubscriptionOverlay() {
        val k = start()
        k.findViewById<View>(R.id.tileSettings).performClick()
        tap(k.getString(R.string.kc_link_title))
        tap(k.getString(R.string.k_consent_yes))
        until { code() != null }
        assertTrue(backend.approvePairRequest(code()!!, "Carmen"))
        until { config.isLinkedToTalrarix }
        assertTrue(config.deviceToken in backend.tokens)
        assertEquals("Carmen", config.linkedPatientName)
        assertEquals(k.getString(R.string.kv_linked_ready), shadowOf(k.tts).lastSpokenText)
        until { k.subscriptionOverlay != null }
        assertTrue(config.subscriptionExpired)
        assertEquals(View.GONE, k.doctorView.visibility)
    }

    @Test
    fun sixDigitCodeRefusesWrongLengthAndWrongCodeThenLinksAndUnlinks() {
        config.elderConsentAt = 1L
        val k = start()
        k.showTalrarixLinkDialog()
        until { code() != null }
        tap(k.getString(R.string.kc_have_code))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = KioskSteps.views(top()).filterIsInstance<EditText>().first()
        fun submit(code: String) { input.setText(code); dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        submit("12345")
        assertEquals(k.getString(R.string.kc_code_6), input.error)
        submit("000000")
        until { input.error == k.getString(R.string.kc_err_bad_code) }
        submit(backend.createPairingCode("Carmen"))
        until { config.isLinkedToTalrarix }
        assertEquals("Carmen", config.linkedPatientName)
        assertEquals(k.getString(R.string.kv_linked_ready), shadowOf(k.tts).lastSpokenText)
        until { k.subscriptionOverlay != null }
        k.findViewById<View>(R.id.tileSettings).performClick()
        tap(k.getString(R.string.kc_link_title))
        tap(k.getString(R.string.kc_unlink))
        assertFalse(config.isLinkedToTalrarix)
        assertNull(k.subscriptionOverlay)
    }

    @Test
    fun aTokenTheBackendNoLongerKnowsUnlinksTheKiosk() {
        val k = start()
        config.linkToTalrarix("forgotten", "Carmen")
        k.refreshToday(true)
        until { !config.isLinkedToTalrarix }
        assertEquals(k.getString(R.string.kv_unlinked_tablet), spoken(k).last())
    }

    @Test
    fun familyInviteShowsTheCodeFromTheBackend() {
        config.linkToTalrarix(device(), "Carmen")
        val k = start()
        k.findViewById<View>(R.id.tileSettings).performClick()
        tap(k.getString(R.string.kc_add_family))
        until { ShadowDialog.getLatestDialog() is AlertDialog && code() != null }
        assertTrue(k.getString(R.string.kc_add_family) in texts(top()))
    }

    @Test
    fun unpaidKioskKeepsItsVoiceStoppedUntilTheSubscriptionIsPaid() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val token = device(paid = false)
        config.linkToTalrarix(token, "Carmen")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val k = c.get()
        until { k.subscriptionOverlay != null }
        assertEquals(View.GONE, k.doctorView.visibility)
        k.tvVoiceStatus.text = ""
        c.pause().resume()
        assertEquals("", k.tvVoiceStatus.text.toString())
        backend.paidTokens += token
        ShadowLooper.idleMainLooper(MainActivity.SYNC_MS, TimeUnit.MILLISECONDS)
        until { k.subscriptionOverlay == null }
        assertFalse(config.subscriptionExpired)
        assertEquals(View.VISIBLE, k.doctorView.visibility)
        assertEquals(k.getString(R.string.kv_press_talk), k.tvVoiceStatus.text.toString())
    }
}
