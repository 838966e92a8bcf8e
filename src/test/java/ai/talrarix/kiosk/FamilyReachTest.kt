/*
 * Tests the ways the kiosk reaches the family: an SOS sent through WhatsApp by SosWhatsAppService
 * following SosAutomation's pending job, the logged-in senior web page, and family video calls
 * shown in TalrarixWebActivity, both outgoing and incoming. WhatsApp is faked. sosWithWhatsApp
 * registers a launcher activity for its package and turns on the accessibility service in secure
 * settings. node builds accessibility trees. chatScreen and event feed window changes to the
 * service by hand. The pending job is shared state that outlives a test, so clearJob cancels it
 * after each one.
 */
package ai.talrarix.kiosk

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The family reached on WhatsApp (SOS through the accessibility service), on the web page and by video call. */
@RunWith(RobolectricTestRunner::class)
class FamilyReachTest {
    /**
     * Runs after every test, so a job left pending by one test cannot be picked up by the next.
     */
    @After fun clearJob() = SosAutomation.cancel()

    /**
     * Makes a GET, or a POST when a body is given, against the backend. It reads the error stream
     * for codes 400 and above, so a 401 still returns its code and text.
     */
    private fun http(path: String, body: JSONObject? = null): Pair<Int, String> {
        val c = URL(backend.url + path).openConnection() as HttpURLConnection
        if (body != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val s = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
        return c.responseCode to s
    }

    /**
     * Only nodes without text are clickable, so rows, containers and the send button can be
     * clicked while text labels cannot, as in a real list.
     */
    private fun node(text: String? = null, cls: String = "android.widget.TextView", id: String? = null,
                     desc: String? = null, vararg children: AccessibilityNodeInfo) = AccessibilityNodeInfo.obtain().apply {
        className = cls; this.text = text; viewIdResourceName = id; contentDescription = desc
        isClickable = text == null
        children.forEach { shadowOf(this).addChild(it) }
    }

    /** WhatsApp installed, the service turned on; SOS (to the family only, unless [emergency]) from the help tile. */
    private fun sosWithWhatsApp(emergency: Boolean = false): ActivityController<MainActivity> {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp")
        // A launcher activity for the WhatsApp package makes the app look installed to the kiosk.
        shadowOf(app.packageManager).addResolveInfoForIntent(launch, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.whatsapp"; name = "com.whatsapp.Main" }
        })
        // Lists our service as an enabled accessibility service, which the SOS path checks before
        // sending through WhatsApp.
        Settings.Secure.putString(app.contentResolver, "enabled_accessibility_services",
            ComponentName(app, SosWhatsAppService::class.java).flattenToString())
        config.sosCallsEmergency = emergency
        val kiosk = startKiosk(voiceReady = false)
        val activity = kiosk.get()
        passMs(10_000)
        activity.tapSosTwice()
        // The call-now button in the SOS dialog starts the SOS at once; idle lets the posted work
        // run.
        latestDialog().findViewById<Button>(R.id.btnSosCallNow).performClick()
        idle()
        return kiosk
    }

    /** WhatsApp's chat screen for [title]; sends the window event; returns (field, send). */
    private fun chatScreen(service: SosWhatsAppService, title: String): Pair<AccessibilityNodeInfo, AccessibilityNodeInfo> {
        // The text field starts empty. The send button has no text, only the description "Enviar".
        val field = node("", "android.widget.EditText", "com.whatsapp:id/entry")
        val send = node(null, "android.widget.ImageButton", "com.whatsapp:id/send", "Enviar")
        shadowOf(service).setRootInActiveWindow(node(null, "android.widget.FrameLayout", null, null,
            node(title, id = "com.whatsapp:id/conversation_contact_name"), field, send))
        // The window event is sent twice. assertSent's single() and exact list then prove the text
        // was typed and sent only once.
        repeat(2) { service.onAccessibilityEvent(event()) }
        return field to send
    }

    private fun event() = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = "com.whatsapp" }

    private fun assertSent(field: AccessibilityNodeInfo, send: AccessibilityNodeInfo, text: String) {
        val typed = shadowOf(field).performedActionsWithArgs.single { it.first == ACTION_SET_TEXT }
        assertEquals(text, typed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertEquals(listOf(ACTION_CLICK), shadowOf(send).performedActions)
        // Once the message is sent, the pending job must be cleared.
        assertNull(SosAutomation.pending)
    }

    @Test
    fun groupSosOpensTheGroupAndPressesSendOnce() {
        config.familyGroupName = "Familia"
        val activity = sosWithWhatsApp().get()
        val job = SosAutomation.pending!!
        assertEquals(SosAutomation.Target.Group("Familia"), job.target)
        assertTrue(job.text.startsWith("🚨 ALERTA SOS"))
        assertEquals("com.whatsapp", shadowOf(activity).nextStartedActivity.`package`)

        val service = Robolectric.setupService(SosWhatsAppService::class.java)
        // Two rows, "Vecinos" and "Familia". Only the row whose label matches the group name may
        // be clicked.
        val other = node(null, "android.view.ViewGroup", null, null, node("Vecinos"))
        val group = node(null, "android.view.ViewGroup", null, null, node("Familia"))
        shadowOf(service).setRootInActiveWindow(node(null, "android.widget.ListView", null, null, other, group))
        service.onAccessibilityEvent(event())
        assertEquals(listOf(ACTION_CLICK), shadowOf(group).performedActions)
        assertTrue(shadowOf(other).performedActions.isEmpty())

        val (field, send) = chatScreen(service, "Familia")
        assertSent(field, send, job.text)
    }

    @Test
    fun emergencyCallIsFollowedByOneGroupAlertBackInFront() {
        config.familyGroupName = "Familia"
        val kiosk = sosWithWhatsApp(emergency = true)
        // With emergency calling on, the group alert is not queued during SOS. It is queued only
        // when the kiosk is back in front and 2 s have passed.
        assertNull(SosAutomation.pending)
        kiosk.pause().resume(); passMs(2_000)
        val job = SosAutomation.pending!!
        assertEquals(SosAutomation.Target.Group("Familia"), job.target)
        assertTrue(job.text.startsWith("🚨 ALERTA SOS"))
        SosAutomation.cancel()
        // After the job is cancelled, another return to the front must not queue it again: one
        // alert per SOS.
        kiosk.pause().resume(); passMs(2_000)
        assertNull(SosAutomation.pending)
    }

    @Test
    fun alertNumberSosSendsInTheOpenedChat() {
        config.familyAlertNumber = "+34 600 111 222"
        val activity = sosWithWhatsApp().get()
        val job = SosAutomation.pending!!
        assertEquals(SosAutomation.Target.OpenedChat, job.target)
        // The chat link uses the number's digits only: "+34 600 111 222" becomes 34600111222.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://wa.me/34600111222?text="))

        val service = Robolectric.setupService(SosWhatsAppService::class.java)
        // The chat title is spaced another way than the configured number. The service must still
        // accept it as the opened chat.
        val (field, send) = chatScreen(service, "+34 600 11 12 22")
        assertSent(field, send, job.text)
    }

    @Test
    fun seniorPageOpensLoggedIn() {
        linkDevice()
        val activity = startKiosk(voiceReady = false).get()
        activity.openTalrarixSenior("salud")
        var url: String? = null
        waitUntil { url = shadowOf(activity).nextStartedActivity?.getStringExtra(TalrarixWebActivity.EXTRA_URL); url != null }
        assertTrue(url, url!!.startsWith("${TalrarixApi.BASE_URL}/senior/salud?code="))
        // The code in the URL must let the page open with 200, while a wrong code gets 401.
        assertEquals(200, http(url!!.removePrefix(backend.url)).first)
        assertEquals(401, http("/senior/salud?code=000000").first)
    }

    @Test
    fun familyVideoCallGoesOutAndEnds() {
        val token = linkDevice()
        backend.addFamily(token, "f1", "Lucía", "")
        val activity = startKiosk(voiceReady = false).get()
        waitUntil { config.familyContacts.isNotEmpty() }
        activity.findViewById<View>(R.id.cardFamily).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        var started: Intent? = null
        waitUntil { started = shadowOf(activity).nextStartedActivity; started != null }
        val id = started!!.getIntExtra(TalrarixWebActivity.EXTRA_CALL_ID, 0)
        assertEquals("ringing", backend.callStatus(id))
        assertEquals("https://call.invalid/talrarix-stub/room-$id", started!!.getStringExtra(TalrarixWebActivity.EXTRA_URL))

        val web = Robolectric.buildActivity(TalrarixWebActivity::class.java, started).setup()
        activity.speak("Hola")
        // While the call page is in front, TalrarixWebActivity.isOpen is true, so speech is held
        // in pendingSpeech.
        assertEquals("Hola", activity.pendingSpeech)   // the page in front: speech waits
        // Content root, then FrameLayout, then child 1, which is the hang-up button added after
        // the WebView.
        web.get().findViewById<ViewGroup>(android.R.id.content).let { (it.getChildAt(0) as ViewGroup).getChildAt(1) }.performClick()
        assertTrue(web.get().isFinishing)
        // Destroying a finishing page whose call has not ended makes it hang up, so the backend
        // status becomes ended.
        web.pause().stop().destroy()
        waitUntil { backend.callStatus(id) == "ended" }
    }

    @Test
    fun familyVideoCallComesInIsAnsweredAndFollowed() {
        val token = linkDevice()
        val activity = startKiosk(voiceReady = false).get()
        val id = backend.ringFromFamily(token, "Lucía")
        // The ring is only seen on the kiosk's next sync, so the clock moves on by one sync
        // period.
        passMs(MainActivity.SYNC_MS)
        waitUntil { activity.familyCallDialog?.isShowing == true }
        (activity.familyCallDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { backend.callStatus(id) == "accepted" }
        var started: Intent? = null
        waitUntil { started = shadowOf(activity).nextStartedActivity; started != null }
        assertEquals(id, started!!.getIntExtra(TalrarixWebActivity.EXTRA_CALL_ID, 0))

        val web = Robolectric.buildActivity(TalrarixWebActivity::class.java, started).setup()
        backend.hangUpFromFamily(id)
        // The page checks the call every 3 s. Once the family hangs up, the next check sees ended
        // and closes the page.
        passMs(3_000)
        waitUntil { web.get().isFinishing }
        web.pause().stop().destroy()
    }
}
