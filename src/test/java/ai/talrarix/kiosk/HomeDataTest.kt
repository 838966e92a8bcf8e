/*
 * Checks the home screen's data against the backend: today's medication plan and its reminders,
 * demo mode, appointments added from a photo, family contacts, the photo album, settings and
 * status on the periodic sync, the daily check-in and document upload. morning sets the clock to
 * 9:00 before each test. restore puts back the time zone and turns DemoData off, since the demo
 * test sets that shared flag. said reads the voice status line as the kiosk's last words. camera
 * answers the pending camera request with an 8×8 bitmap.
 */
package ai.talrarix.kiosk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.BatteryManager
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The home screen's data jobs against the backend stand-in (device paid by the test). */
@RunWith(RobolectricTestRunner::class)
class HomeDataTest {
    private val zone = TimeZone.getDefault()

    @Before fun morning() = localTime(9, 0)
    @After fun restore() { TimeZone.setDefault(zone); DemoData.enabled = false }

    /**
     * The voice status line is used as the record of what the kiosk last said.
     */
    private fun said(a: MainActivity) = a.tvVoiceStatus.text.toString()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Takes the pending camera request and answers it with RESULT_OK and a small bitmap in the
     * "data" extra.
     */
    private fun camera(a: MainActivity) {
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun todaysPlanRemindsAndMarksDoses() {
        val token = linkDevice()
        val a = startKiosk().get()
        backend.addMedicine(token, 1, "08:30", "con la comida")
        backend.addMedicine(token, 2, "08:45")
        // The doses are added after launch, so a forced refresh is needed to load them.
        a.refreshToday(true)
        waitUntil { a.reminderPanel.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.k_meds_count, 0, 2), text(a, R.id.tvHomeMeds))
        // With no dose taken the count is 0 of 2, and the reminder speaks the 08:30 dose first.
        assertEquals(a.reminderSpeech(a.today!!.allMeds[0]), said(a))

        // Marking the first dose moves the count to 1 of 2 and the reminder on to the 08:45 dose.
        a.findViewById<View>(R.id.btnReminderTaken).performClick()
        waitUntil { a.today!!.allMeds[0].taken }
        assertEquals(a.getString(R.string.k_meds_count, 1, 2), text(a, R.id.tvHomeMeds))
        assertEquals(a.reminderSpeech(a.today!!.allMeds[1]), said(a))

        // "Later" hides the panel. After today is cleared and fetched again, the panel must stay
        // hidden: the snooze outlives a refresh.
        a.findViewById<View>(R.id.btnReminderLater).performClick()
        assertEquals(View.GONE, a.reminderPanel.visibility)
        assertEquals(a.getString(R.string.k_snoozed), said(a))
        a.today = null
        a.refreshToday(true)
        waitUntil { a.today != null }
        assertEquals(View.GONE, a.reminderPanel.visibility)

        // The tile lists the doses; tapping the taken one unmarks it on the backend.
        a.findViewById<View>(R.id.tileHomeMeds).performClick()
        // A taken dose is labeled with a check mark, and partly matches part of the row's text.
        latestDialog().tap("✓ 08:30", partly = true)
        waitUntil { !a.today!!.allMeds[0].taken }
        assertEquals(a.getString(R.string.k_meds_count, 0, 2), text(a, R.id.tvHomeMeds))
        // Unmarking must also log a "meds" activity for this device on the backend.
        waitUntil { backend.activity.any { it.token == token && it.body.optString("kind") == "meds" } }
    }

    @Test
    fun twoDosesOfOneMedicineAreMarkedApart() {
        // At 21:00 both doses of the same medicine, 08:00 and 20:00, are already past.
        localTime(21, 0)
        val token = linkDevice()
        backend.addMedicine(token, 5, "08:00")
        backend.addMedicine(token, 5, "20:00")
        val a = startKiosk().get()
        waitUntil { a.today?.allMeds?.size == 2 }
        fun tap(label: String, taken: List<Boolean>) {
            a.findViewById<View>(R.id.tileHomeMeds).performClick()
            latestDialog().tap(label, partly = true)
            waitUntil { a.today!!.allMeds.map { it.taken } == taken }
        }
        // Each tap must toggle only its own dose, even though both share medicine 5: the taken
        // flags go false,true, then true,true, then true,false.
        tap("20:00", listOf(false, true))
        assertEquals(a.getString(R.string.k_meds_count, 1, 2), text(a, R.id.tvHomeMeds))
        tap("08:00", listOf(true, true))
        assertEquals(a.getString(R.string.k_meds_count, 2, 2), text(a, R.id.tvHomeMeds))
        tap("✓ 20:00", listOf(true, false))
    }

    @Test
    fun demoFromTheSetupGuideRunsOnLocalDataAndBlocksSos() {
        localTime(12, 30)
        val a = startKiosk().get()
        // The link step's dialog offers the demo under its neutral button. Demo mode must turn on
        // both the config flag and DemoData.
        a.setupSteps().first { it.title == R.string.ks_link }.action()
        latestDialog().press(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(config.demoMode && DemoData.enabled)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvDemoChip).visibility)
        // The stand-in's demo patient is unpaid (402): the kiosk falls back to the local DemoData.
        waitUntil { a.today?.allMeds?.size == 3 }
        // The local demo day has three doses, one of them taken.
        assertEquals(a.getString(R.string.k_meds_count, 1, 3), text(a, R.id.tvHomeMeds))
        a.processVoiceCommand("talrarix, ¿me he tomado la pastilla?")
        waitUntil { said(a) == a.getString(R.string.kv_demo_reply, "talrarix, ¿me he tomado la pastilla?") }
        // In demo mode the unpaid patient does not bring up the subscription overlay.
        assertNull(a.subscriptionOverlay)

        // SOS in demo mode must not call. It shows the demo toast and says the same line instead.
        a.tapSosTwice()
        a.sosDialog!!.findViewById<View>(R.id.btnSosCallNow)!!.performClick()
        assertEquals(a.getString(R.string.k_demo_sos), ShadowToast.getTextOfLatestToast())
        assertEquals(a.getString(R.string.k_demo_sos), said(a))
    }

    @Test
    fun appointmentsAddedFromAPhotoAndDeleted() {
        linkDevice()
        val a = startKiosk().get()
        a.findViewById<View>(R.id.tileHomeAppts).performClick()
        // Adding from a photo opens the camera. The confirm dialog that follows the picture saves
        // the appointment.
        latestDialog().tap(a.getString(R.string.k_appt_add_photo), partly = true)
        camera(a)
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { a.today?.appointments?.size == 1 }
        val appt = a.today!!.appointments[0]
        // The tile shows the next appointment's time, formatted by appointmentWhen.
        assertEquals(a.getString(R.string.k_appts_next, a.appointmentWhen(appt.startsAtMillis)), text(a, R.id.tvHomeAppts))

        a.findViewById<View>(R.id.tileHomeAppts).performClick()
        assertTrue(latestDialog().views().any { it is TextView && it.text.contains(appt.doctor) })
        // Deleting from the tile's dialog empties the list and speaks the removed line.
        latestDialog().tap(a.getString(R.string.k_appt_delete), partly = true)
        waitUntil { a.today?.appointments?.isEmpty() == true }
        assertEquals(a.getString(R.string.kv_removed), said(a))
    }

    @Test
    fun familyFromTheBackendIsShownToCall() {
        val token = linkDevice()
        backend.addFamily(token, "f1", "Lucía", "+34600000001", "hija")
        val a = startKiosk().get()
        waitUntil { text(a, R.id.tvFamily).contains("Lucía") }
        a.findViewById<View>(R.id.cardFamily).performClick()
        // The family member from the backend is the first name in the call list.
        assertEquals("Lucía", (latestDialog() as AlertDialog).listView.adapter.getItem(0))
    }

    @Test
    fun albumLoadsTheFamilyPhotos() {
        val token = linkDevice()
        backend.addPhoto(token, "En la playa")
        val a = startKiosk().get()
        a.findViewById<View>(R.id.tilePhotos).performClick()
        // Waits until the dialog is showing and at least one image has a drawable, so the photo
        // has been loaded.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && latestDialog().views().any { (it as? ImageView)?.drawable != null } }
        assertTrue(latestDialog().views().any { it is TextView && it.text.contains("En la playa") })
    }

    @Test
    fun familySettingsArriveWithThePeriodicSync() {
        val token = linkDevice()
        // Builds family settings with one contact, in the JSON shape the backend sends.
        fun family(name: String, phone: String) = JSONObject()
            .put("contacts", JSONArray().put(JSONObject().put("name", name).put("phone", phone)))
        backend.updateSettingsFromFamily(token, family("Pedro", "+34600000002"))
        // A sticky battery broadcast at 45 % and plugged in. The status report must carry it as
        // battery 45, charging true.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_PLUGGED, 1))
        val a = startKiosk().get()
        waitUntil { text(a, R.id.tvFamily).contains("Pedro") }
        backend.updateSettingsFromFamily(token, family("Ana", "+34600000003").put("fall_detection", true)
            .put("trusted", JSONArray().put(JSONObject().put("name", "Centro de salud").put("phone", "+34910000000"))))
        // One minute later the periodic sync brings the new contact, fall detection and the
        // trusted number.
        passMs(60_000)
        waitUntil { text(a, R.id.tvFamily).contains("Ana") && config.fallDetection }
        assertEquals("Centro de salud", config.trustedNumbers.single().name)
        waitUntil { backend.statusReports.any { it.token == token } }
        val report = backend.statusReports.last { it.token == token }.body
        assertEquals("45 true", "${report.opt("battery")} ${report.opt("charging")}")
        assertTrue(report.has("online"))
    }

    @Test
    fun checkinIsAskedOncADayFromTen() {
        val token = linkDevice()
        val a = startKiosk().get()
        // At 9:00 there is no check-in. At 12:30, after one minute, it is asked.
        assertNull(a.checkinDialog)
        localTime(12, 30)
        passMs(60_000)
        waitUntil { a.checkinDialog != null }
        (a.checkinDialog as AlertDialog).listView.performItemClick(null, 0, 0)
        waitUntil { backend.checkins.any { it.token == token } }
        assertEquals("bien", backend.checkins.last { it.token == token }.body.optString("answer"))
        waitUntil { said(a) == a.getString(R.string.k_checkin_thanks) }
        passMs(60_000)
        assertNull(a.checkinDialog)
    }

    @Test
    fun documentPagesArePhotographedAndSent() {
        val token = linkDevice()
        val a = startKiosk().get()
        a.findViewById<View>(R.id.tileSettings).performClick()
        latestDialog().tap(a.getString(R.string.k_doc_upload), partly = true)
        camera(a)
        // Neutral adds another page and opens the camera again. Positive sends both pages, so the
        // kiosk reports 2.
        latestDialog().press(DialogInterface.BUTTON_NEUTRAL)
        camera(a)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { said(a) == a.getString(R.string.k_doc_sent, 2) }
        assertEquals(2, backend.documents.last { it.token == token }.body.getJSONArray("pages").length())
    }
}
