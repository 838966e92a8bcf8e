/*
 * The helpers every test shares: start the kiosk with its voice ready, wait for the app's
 * background threads, link a device on the backend stand-in, find and tap views by their text,
 * let the clock run as it would on the device, pin the hour of day, and divide SMS texts where
 * Robolectric has no SMS service.
 */
package ai.talrarix.kiosk

import android.app.Dialog
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.junit.Assert.assertTrue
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
internal val config get() = KioskConfig(app)
internal val backend get() = StandIns.backend

/** MainActivity started to its home screen; with [voiceReady], text-to-speech has reported ready. */
internal fun startKiosk(voiceReady: Boolean = true): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also {
        if (voiceReady) shadowOf(it.get().tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

/** Runs what is due on the main looper, without moving the clock. */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Advances the clock [ms] and runs what falls due. */
internal fun passMs(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/**
 * Waits up to 200 rounds of 50 ms for [done]: TalrarixApi and WeatherApi post back to the main
 * looper from their threads. Each round runs the looper; with [stepMs] > 0 it also moves the clock
 * that far, for work the kiosk schedules (polls, delayed speech).
 */
internal fun waitUntil(what: String = "la condición", stepMs: Long = 0, done: () -> Boolean) {
    repeat(200) {
        if (done()) return
        Thread.sleep(50)
        if (stepMs > 0) passMs(stepMs) else idle()
    }
    assertTrue("no llegó: $what", done())
}

/** A device paired with a relative's code on the backend stand-in, [paid] by the test, and linked in the kiosk's settings. */
internal fun linkDevice(paid: Boolean = true): String {
    var token = ""
    TalrarixApi.pair(backend.createPairingCode("Carmen"), "Kiosko") {
        if (it is TalrarixApi.Result.Ok) token = it.value.token
    }
    waitUntil("token") { token.isNotEmpty() }
    if (paid) backend.paidTokens += token
    config.linkToTalrarix(token, "Carmen")
    return token
}

/** Pins the local time of day by choosing the time zone, so time rules hold at any real hour. */
internal fun localTime(h: Int, m: Int) {
    val off = Math.floorMod(h * 60 + m - (System.currentTimeMillis() / 60_000 % 1440).toInt() + 720, 1440) - 720
    TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (off < 0) "-" else "+", abs(off) / 60, abs(off) % 60)))
}

internal fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** This view and every view under it. */
internal fun View.all(): Sequence<View> = sequence {
    yield(this@all)
    if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
}

/** The first view under this one that shows [text]. */
internal fun View.withText(text: String): View? = all().firstOrNull { it is TextView && it.text.toString() == text }

/** The views of this dialog that are on screen. */
internal fun Dialog.views(): Sequence<View> = window!!.decorView.all().filter { it.isShown }

internal fun Dialog.texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }.toList()

/** Taps the first shown view whose text is [text] (or, [partly], holds it) and lets the main looper run. */
internal fun Dialog.tap(text: String, partly: Boolean = false) {
    views().first { it is TextView && if (partly) it.text.contains(text) else it.text.toString() == text }.performClick()
    idle()
}

/** Presses an alert button; AlertDialog hands the click over through the main looper. */
internal fun Dialog.press(which: Int) {
    (this as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
    idle()
}

/** The kiosk's utterance ends (the TTS listener reports it) and the echo window passes. */
internal fun MainActivity.finishSpeaking() {
    shadowOf(tts).utteranceProgressListener.onDone("TALRARIX_VOICE_UTTERANCE")
    passMs(2_500)
}

internal fun MainActivity.lastSpoken(): String? = shadowOf(tts).lastSpokenText

internal fun MainActivity.spoken(): List<String> = shadowOf(tts).spokenTextList

internal fun MainActivity.tapSosTwice() = findViewById<View>(R.id.btnSos).run { performClick(); performClick() }

/** Robolectric has no SMS service to divide a text with: here each text goes as one part. */
@Implements(SmsManager::class)
open class SmsStandIn : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String): ArrayList<String> = arrayListOf(text)
}
