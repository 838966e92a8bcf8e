package ai.talrarix.kiosk

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Steps the backend job tests share: start the kiosk, wait for the stand-in, tap shown texts. */
object KioskSteps {
    val config get() = KioskConfig(RuntimeEnvironment.getApplication())

    /** Runs the main looper (and its clock) in 50 ms steps until [cond] holds. */
    fun until(cond: () -> Boolean) {
        repeat(200) { if (cond()) return; Thread.sleep(50); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }
        assertTrue("timed out", cond())
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(it.tts).onInitListener.onInit(TextToSpeech.SUCCESS) }

    /** A device paired with a relative's code, as the stand-in gives it; [paid] by this test. */
    fun device(paid: Boolean = true): String {
        val code = StandIns.backend.createPairingCode("Carmen")
        val c = URL(StandIns.backend.url + "/api/devices/pair").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("code", code).toString().toByteArray()) }
        val token = JSONObject(c.inputStream.reader().readText()).getString("device_token")
        if (paid) StandIns.backend.paidTokens += token
        return token
    }

    fun spoken(k: MainActivity): List<String> = shadowOf(k.tts).spokenTextList

    fun top(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** The shown views under [v], [v] first. */
    fun views(v: View): List<View> = if (!v.isShown) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** Taps the first shown view of the top dialog whose text is [text]. */
    fun tap(text: String) {
        views(top()).first { it is TextView && it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
