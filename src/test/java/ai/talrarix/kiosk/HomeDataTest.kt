package ai.talrarix.kiosk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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

    @Before fun morning() = localTime(9, 0)
    @After fun restore() { TimeZone.setDefault(zone); DemoData.enabled = false }

    /** Pins the local time of day by choosing the time zone, so time rules hold at any real hour. */
    private fun localTime(h: Int, m: Int) {
        val off = Math.floorMod(h * 60 + m - (System.currentTimeMillis() / 60_000 % 1440).toInt() + 720, 1440) - 720
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (off < 0) "-" else "+", abs(off) / 60, abs(off) % 60)))
    }

    private fun until(cond: () -> Boolean) {
        repeat(200) { if (cond()) return; Thread.sleep(50); idle() }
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

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The first view of the latest dialog that [match] accepts. */
    private fun inDialog(root: View = ShadowDialog.getLatestDialog().window!!.decorView, match: (View) -> Boolean): View? =
        if (match(root)) root else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { inDialog(g.getChildAt(it), match) } }

    private fun tapInPage(s: String) = inDialog { it is TextView && it.text.contains(s) }!!.performClick()

    private fun alert() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    private fun tapAlert(which: Int) { alert().getButton(which).performClick(); idle() }

    private fun camera(a: MainActivity) {
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun todaysPlanRemindsAndMarksDoses() {
        val token = link()
        val a = start()
        backend.addMedicine(token, 1, "08:30", "1 comprimido", "con la comida")
        backend.addMedicine(token, 2, "08:45", "2 gotas")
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
        tapInPage("✓ 08:30")
        until { !a.today!!.allMeds[0].taken }
        assertEquals(a.getString(R.string.k_meds_count, 0, 2), text(a, R.id.tvHomeMeds))
        until { backend.activity.any { it.token == token && it.body.optString("kind") == "meds" } }
    }

    @Test
    fun demoFromTheSetupGuideRunsOnLocalDataAndBlocksSos() {
        localTime(12, 30)
        val a = start()
        a.setupSteps().first { it.title == R.string.ks_link }.action()
        tapAlert(DialogInterface.BUTTON_NEUTRAL)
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

    @Test
    fun appointmentsAddedFromAPhotoAndDeleted() {
        link()
        val a = start()
        a.findViewById<View>(R.id.tileHomeAppts).performClick()
        tapInPage(a.getString(R.string.k_appt_add_photo))
        camera(a)
        until { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        until { a.today?.appointments?.size == 1 }
        val appt = a.today!!.appointments[0]
        assertEquals(a.getString(R.string.k_appts_next, a.appointmentWhen(appt.startsAtMillis)), text(a, R.id.tvHomeAppts))

        a.findViewById<View>(R.id.tileHomeAppts).performClick()
        assertTrue(inDialog { it is TextView && it.text.contains(appt.doctor) } != null)
        tapInPage(a.getString(R.string.k_appt_delete))
        until { a.today?.appointments?.isEmpty() == true }
        assertEquals(a.getString(R.string.kv_removed), said(a))
    }

    @Test
    fun familyFromTheBackendIsShownToCall() {
        val token = link()
        backend.addFamily(token, "f1", "Lucía", "+34600000001", "hija")
        val a = start()
        until { text(a, R.id.tvFamily).contains("Lucía") }
        a.findViewById<View>(R.id.cardFamily).performClick()
        assertEquals("Lucía", alert().listView.adapter.getItem(0))
    }

    @Test
    fun albumLoadsTheFamilyPhotos() {
        val token = link()
        backend.addPhoto(token, "En la playa")
        val a = start()
        a.findViewById<View>(R.id.tilePhotos).performClick()
        until { ShadowDialog.getLatestDialog()?.isShowing == true && inDialog { (it as? ImageView)?.drawable != null } != null }
        assertTrue(inDialog { it is TextView && it.text.contains("En la playa") } != null)
    }

    @Test
    fun familySettingsArriveWithThePeriodicSync() {
        val token = link()
        fun family(name: String, phone: String) = JSONObject()
            .put("contacts", JSONArray().put(JSONObject().put("name", name).put("phone", phone)))
        backend.updateSettingsFromFamily(token, family("Pedro", "+34600000002"))
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_PLUGGED, 1))
        val a = start()
        until { text(a, R.id.tvFamily).contains("Pedro") }
        backend.updateSettingsFromFamily(token, family("Ana", "+34600000003").put("fall_detection", true)
            .put("trusted", JSONArray().put(JSONObject().put("name", "Centro de salud").put("phone", "+34910000000"))))
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        until { text(a, R.id.tvFamily).contains("Ana") && config.fallDetection }
        assertEquals("Centro de salud", config.trustedNumbers.single().name)
        until { backend.statusReports.any { it.token == token } }
        val report = backend.statusReports.last { it.token == token }.body
        assertEquals("45 true", "${report.opt("battery")} ${report.opt("charging")}")
        assertTrue(report.has("online"))
    }

    @Test
    fun checkinIsAskedOncADayFromTen() {
        val token = link()
        val a = start()
        assertNull(a.checkinDialog)
        localTime(12, 30)
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        until { a.checkinDialog != null }
        (a.checkinDialog as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        until { backend.checkins.any { it.token == token } }
        assertEquals("bien", backend.checkins.last { it.token == token }.body.optString("answer"))
        until { said(a) == a.getString(R.string.k_checkin_thanks) }
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertNull(a.checkinDialog)
    }

    @Test
    fun documentPagesArePhotographedAndSent() {
        val token = link()
        val a = start()
        a.findViewById<View>(R.id.tileSettings).performClick()
        tapInPage(a.getString(R.string.k_doc_upload))
        camera(a)
        tapAlert(DialogInterface.BUTTON_NEUTRAL)
        camera(a)
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        until { said(a) == a.getString(R.string.k_doc_sent, 2) }
        assertEquals(2, backend.documents.last { it.token == token }.body.getJSONArray("pages").length())
    }
}
