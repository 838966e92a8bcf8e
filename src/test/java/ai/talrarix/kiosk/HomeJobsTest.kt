/*
 * The kiosk's jobs that need no backend, each through the app as it joins itself (SOS tile, voice
 * phrases, dial screen, boot, device watch), then the rules they rest on.
 */
package ai.talrarix.kiosk

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.os.BatteryManager
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * SmsStandIn makes every SMS go out as a single part, so the joined parts are compared with the
 * whole expected text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SmsStandIn::class])
class HomeJobsTest {
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    /**
     * Numbers of all calls placed through TelecomManager, in order; schemeSpecificPart drops the
     * "tel:" scheme.
     */
    private fun dialled() = telecom.allOutgoingCalls.map { it.address.schemeSpecificPart }

    /** The kiosk holds the dialer role and may call and text, as after the setup guide. */
    @Before
    fun dialer() {
        // The state the setup guide would leave: both permissions, the dialer role, and contacts
        // in slots 0 and 1.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS)
        telecom.setDefaultDialerPackage(app.packageName)
        config.setContact(0, Contact("Ana", "600111222"))
        config.setContact(1, Contact("Marta", "600333444"))
    }

    @Test
    fun sosTextsTheContactsAndCallsEmergency() {
        // The emergency call is left at its default, so this run texts the contacts rather than
        // calling them.
        val kiosk = startKiosk().get()
        kiosk.tapSosTwice()
        assertNotNull(kiosk.sosDialog)
        passMs(6_000)
        assertNull(kiosk.sosDialog)
        // The quantity 2 picks the plural form and also fills its number: two contacts were
        // texted.
        assertEquals(app.resources.getQuantityString(R.plurals.k_sms_sent, 2, 2), ShadowToast.getTextOfLatestToast())
        val sms = shadowOf(kiosk.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        // The shadow keeps only the last message sent, and that is slot 1's number, so the texts
        // go out in slot order.
        assertEquals("600333444", sms.destinationAddress)
        assertTrue(sms.parts.joinToString("").contains("ALERTA SOS"))
        // Only the emergency number is called; no contact is dialled.
        assertEquals(listOf("112"), dialled())
    }

    @Test
    fun sosWithoutEmergencyRunsTheFamilyChain() {
        // With no emergency call the contacts are phoned in slot order; a third contact makes the
        // chain three long.
        config.sosCallsEmergency = false
        config.setContact(2, Contact("Pepe", "600555666"))
        val kiosk = startKiosk().get()
        kiosk.tapSosTwice()
        passMs(6_000)
        assertEquals(listOf("600111222"), dialled())
        // No call reaches CallManager: after 10 s it counts as unanswered and the step dialog
        // moves on to the next contact 4 s later.
        passMs(10_000)
        assertEquals(kiosk.getString(R.string.k_sos_next_title), kiosk.stepTitle())
        passMs(4_000)
        assertEquals(listOf("600111222", "600333444"), dialled())
        // After three contacts nobody answered: the emergency number is offered.
        passMs(28_000)
        assertEquals(kiosk.getString(R.string.k_sos_nobody_title), kiosk.stepTitle())
        kiosk.sosStepDialog!!.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("600111222", "600333444", "600555666", "112"), dialled())
    }

    /**
     * Reads the title of the step dialog's appcompat alert. With no dialog the chain yields the
     * string "null".
     */
    private fun MainActivity.stepTitle() =
        sosStepDialog?.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    @Test
    fun familyHandlingTheAlertStopsTheChain() {
        val token = linkDevice()
        config.sosCallsEmergency = false
        val kiosk = startKiosk().get()
        kiosk.tapSosTwice()
        passMs(6_000)
        backend.handleAlert(token, "Lucía")
        // Moves the clock so the kiosk asks again; waitUntil then covers the reply that comes back
        // from the API thread.
        passMs(5_000)
        waitUntil("aviso atendido") { kiosk.sosPhase == MainActivity.SosPhase.NONE }
        assertEquals(kiosk.getString(R.string.kv_sos_taken, "Lucía"), kiosk.tvVoiceStatus.text.toString())
        // Another 30 s with no new dial shows the chain stayed stopped.
        passMs(30_000)
        assertEquals(listOf("600111222"), dialled())
    }

    @Test
    fun voicePhrasesReachTheirActions() {
        val kiosk = startKiosk().get()
        // "mi hija" resolves to the slot 1 contact.
        kiosk.processVoiceCommand("Hola Talrarix, llama a mi hija")
        assertEquals(listOf("600333444"), dialled())
        // Ends the utterance and lets time pass, so the next phrase is taken as a new command.
        kiosk.finishSpeaking()
        // A first cry only asks for confirmation; a second one, even without the wake word, opens
        // the countdown.
        kiosk.processVoiceCommand("¡Socorro!")
        assertEquals(kiosk.getString(R.string.kv_sos_voice_confirm), kiosk.lastSpoken())
        assertNull(kiosk.sosDialog)
        kiosk.finishSpeaking()
        kiosk.processVoiceCommand("socorro")
        assertNotNull(kiosk.sosDialog)
    }

    @Test
    fun writtenMedsReminderIsSpoken() {
        val kiosk = startKiosk().get()
        kiosk.findViewById<View>(R.id.tileSettings).performClick()
        latestDialog().tap(kiosk.getString(R.string.k_meds_reminder))
        // The reminder dialog has exactly one text field.
        latestDialog().views().filterIsInstance<EditText>().single().setText("la pastilla azul con el desayuno")
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        kiosk.processVoiceCommand("talrarix, mi medicación")
        assertEquals(kiosk.getString(R.string.kv_your_reminder, "la pastilla azul con el desayuno"), kiosk.lastSpoken())
    }

    @Test
    fun dialScreenCallsTheTypedNumber() {
        val dial = Robolectric.buildActivity(DialActivity::class.java, Intent(Intent.ACTION_DIAL)).setup().get()
        val root = dial.window.decorView
        // Brackets, spaces and dashes are dropped, so only the digits are dialled.
        root.all().filterIsInstance<EditText>().single().setText("(600) 12-34-56")
        root.withText(dial.getString(R.string.k_dial_call))!!.performClick()
        assertEquals(listOf("600123456"), dialled())
        // The dial screen closes itself after placing the call.
        assertTrue(dial.isFinishing)
    }

    @Test
    fun bootOpensTheKioskAndSchedulesTheWatch() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Lets the boot receiver run before its effects are checked.
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // single() requires exactly one alarm, and its PendingIntent must target
        // DeviceWatchReceiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(DeviceWatchReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
    }

    @Test
    fun lowBatteryIsTextedOnce() {
        // Level 10 of scale 100 is the 10 % that the SMS text must carry.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        DeviceWatch.check(app)
        assertEquals(app.getString(R.string.k_battery_sms, app.getString(R.string.k_missed_sms_someone), 10),
            sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
        // The record is cleared so that a second check sending nothing leaves it null: the alert
        // is sent only once.
        sms.clearLastSentMultipartTextMessageParams()
        DeviceWatch.check(app)
        assertNull(sms.lastSentMultipartTextMessageParams)
    }

    // ---- Las reglas en que se apoyan ----

    @Test
    fun normalizeAndPhoneKey() {
        assertEquals("me he caido", KioskConfig.normalize("¿Me he caído?"))
        assertEquals("i ve fallen", KioskConfig.normalize("I've fallen!"))
        // Non-Latin letters pass through unchanged.
        assertEquals("ساعدني", KioskConfig.normalize("ساعدني"))
        // The national form and the spaced +34 form map to the same key. Null and a text with no
        // digits both give an empty key.
        assertEquals(KioskConfig.phoneKey("600112233"), KioskConfig.phoneKey("+34 600 11 22 33"))
        assertEquals("", KioskConfig.phoneKey(null))
        assertEquals("", KioskConfig.phoneKey("Oculto"))
    }

    @Test
    fun helpWithSomethingIsNoEmergency() {
        val kiosk = startKiosk().get()
        // "ayuda con ..." alone is not an emergency, but a fall phrase before it is. Only this
        // first phrase is normalized here; the others are passed already in normalized form.
        assertFalse(kiosk.isVoiceEmergency(KioskConfig.normalize("Necesito ayuda con la tele")))
        assertTrue(kiosk.isVoiceEmergency("ayuda"))
        assertTrue(kiosk.isVoiceEmergency("necesito ayuda"))
        assertTrue(kiosk.isVoiceEmergency("me he caido necesito ayuda con esto"))
    }
}
