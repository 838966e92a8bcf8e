/*
 * Small helpers the tests share: start the kiosk with its voice ready, wait for the app's
 * background threads, link a paid device on the backend stand-in, find a view by its text, let
 * the clock run as it would on the device, and divide SMS texts where Robolectric has no SMS service.
 */
package ai.talrarix.kiosk

import android.app.Dialog
import android.speech.tts.TextToSpeech
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSmsManager

internal val app: KioskApp get() = RuntimeEnvironment.getApplication() as KioskApp

/** MainActivity started to its home screen, with text-to-speech ready. */
internal fun startKiosk(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also {
        shadowOf(it.get().tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

/** Runs the main looper until [done] holds: TalrarixApi and WeatherApi post back to it from their threads. */
internal fun waitUntil(what: String, done: () -> Boolean) {
    repeat(200) {
        if (done()) return
        Thread.sleep(50)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
    throw AssertionError("no llegó: $what")
}

/** Advances the clock [ms] and runs what falls due. */
internal fun passMs(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** A device paired on the backend stand-in, marked paid, and linked in the kiosk's settings. */
internal fun linkPaidDevice(): String {
    var token = ""
    TalrarixApi.pair(StandIns.backend.createPairingCode("Carmen López"), "Kiosko") {
        if (it is TalrarixApi.Result.Ok) token = it.value.token
    }
    waitUntil("token") { token.isNotEmpty() }
    StandIns.backend.paidTokens += token
    KioskConfig(app).linkToTalrarix(token, "Carmen López")
    return token
}

internal fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** This view and every view under it. */
internal fun View.all(): Sequence<View> = sequence {
    yield(this@all)
    if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
}

/** The first view under this one that shows [text]. */
internal fun View.withText(text: String): View? = all().firstOrNull { it is TextView && it.text.toString() == text }

internal fun Dialog.tap(text: String) = window!!.decorView.withText(text)!!.performClick()

/** Presses an alert button; AlertDialog hands the click over through the main looper. */
internal fun Dialog.press(which: Int) {
    (this as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** The kiosk's utterance ends (the TTS listener reports it) and the echo window passes. */
internal fun MainActivity.finishSpeaking() {
    shadowOf(tts).utteranceProgressListener.onDone("TALRARIX_VOICE_UTTERANCE")
    passMs(2_500)
}

internal fun MainActivity.lastSpoken(): String? = shadowOf(tts).lastSpokenText

/** Robolectric has no SMS service to divide a text with: here each text goes as one part. */
@Implements(SmsManager::class)
class SmsStandIn : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String): ArrayList<String> = arrayListOf(text)
}
