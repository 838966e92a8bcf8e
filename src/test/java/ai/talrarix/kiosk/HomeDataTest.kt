package ai.talrarix.kiosk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast

/** The home screen's data jobs against the backend stand-in (device paid by the test). */
@RunWith(RobolectricTestRunner::class)
class HomeDataTest {
    private val zone = TimeZone.getDefault()
    private val backend = StandIns.backend
    private val config get() = KioskConfig(RuntimeEnvironment.getApplication())

    @After fun restoreZone() = TimeZone.setDefault(zone)

    /** Pins the local time of day by choosing the time zone, so time rules hold at any real hour. */
    private fun localTime(h: Int, m: Int) {
        val off = Math.floorMod(h * 60 + m - (System.currentTimeMillis() / 60_000 % 1440).toInt() + 720, 1440) - 720
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (off < 0) "-" else "+", abs(off) / 60, abs(off) % 60)))
    }

    private fun until(cond: () -> Boolean) {
        repeat(200) { if (cond()) return; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue("timed out", cond())
    }

    /** Pairs through the relative's code, marks the device paid and links the kiosk. */
    private fun link(): String {
        var token = ""
        TalrarixApi.pair(backend.createPairingCode("Carmen"), "Kiosko") {
            if (it is TalrarixApi.Result.Ok) token = it.value.token
        }
        until { token.isNotEmpty() }
        backend.paidTokens += token
        config.linkToTalrarix(token, "Carmen")
        return token
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        shadowOf(it.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    private fun said(a: MainActivity) = a.tvVoiceStatus.text.toString()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The first view under [root] whose text contains [s]. */
    private fun find(root: View, s: String): View? = when {
        root is TextView && root.text.contains(s) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), s) }
        else -> null
    }

    private fun tapInPage(s: String) = find(ShadowDialog.getLatestDialog().window!!.decorView, s)!!.performClick()

    private fun camera(a: MainActivity) {
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun todaysPlanRemindsAndMarksDoses() {
        localTime(12, 30)
        val token = link()
        val a = start()
        backend.addMedicine(token, 1, "12:00", "1 comprimido", "con la comida")
        backend.addMedicine(token, 2, "12:15", "2 gotas")
        a.refreshToday(true)
        until { a.reminderPanel.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.k_meds_count, 0, 2), text(a, R.id.tvHomeMeds))
        assertEquals(a.reminderSpeech(a.today!!.allMeds[0]), said(a))

        a.findViewById<View>(R.id.btnReminderTaken).performClick()
        until { a.today!!.allMeds[0].taken }
        assertEquals(a.getString(R.string.k_meds_count, 1, 2), text(a, R.id.tvHomeMeds))
        assertEquals(a.reminderSpeech(a.today!!.allMeds[1]), said(a))

        a.findViewById<View>(R.id.btnReminderLater).performClick()
        assertEquals(View.GONE, a.reminderPanel.visibility)
        assertEquals(a.getString(R.string.k_snoozed), said(a))
        a.today = null
        a.refreshToday(true)
        until { a.today != null }
        assertEquals(View.GONE, a.reminderPanel.visibility)

        // The tile lists the doses; tapping the taken one unmarks it on the backend.
        a.findViewById<View>(R.id.tileHomeMeds).performClick()
        tapInPage("✓ 12:00")
        until { !a.today!!.allMeds[0].taken }
        assertEquals(a.getString(R.string.k_meds_count, 0, 2), text(a, R.id.tvHomeMeds))
        until { backend.activity.any { it.token == token && it.body.optString("kind") == "meds" } }
    }

    @Test
    fun demoFromTheSetupGuideRunsOnLocalDataAndBlocksSos() {
        localTime(12, 30)
        val a = start()
        a.setupSteps().first { it.title == R.string.ks_link }.action()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(config.demoMode && DemoData.enabled)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvDemoChip).visibility)
        // The stand-in's demo patient is unpaid (402): the kiosk falls back to the local DemoData.
        until { a.today?.allMeds?.size == 3 }
        assertEquals(a.getString(R.string.k_meds_count, 1, 3), text(a, R.id.tvHomeMeds))

        a.findViewById<View>(R.id.btnSos).performClick()
        a.findViewById<View>(R.id.btnSos).performClick()
        a.sosDialog!!.findViewById<View>(R.id.btnSosCallNow)!!.performClick()
        assertEquals(a.getString(R.string.k_demo_sos), ShadowToast.getTextOfLatestToast())
        assertEquals(a.getString(R.string.k_demo_sos), said(a))
    }
}
