/*
 * Stand-in for the Android device that hosts the kiosk: Robolectric plays the host. It starts
 * MainActivity as a launcher would, lets the text-to-speech engine report ready, runs the main
 * looper for a moment, prints the home screen's visible texts and writes a PNG of it to
 * target/home.png. Run with: mvn -q test -Dtest=KioskLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * With -Dkiosk.input=- (stdin; Maven must then run the test in its own JVM: -DforkCount=0) or
 * -Dkiosk.input=<file or FIFO>, it then reads a person's input as a host delivers it, one command
 * a line: "tap <text>" clicks the first shown view with that text (in the top dialog, else on the
 * screen; an empty field is found by its hint and gets the focus), "type <text>" fills the focused
 * (else the first) text field of the top dialog, "say <phrase>" is heard as a dictated command,
 * "wait <seconds>" lets time pass, "show" prints the screen and the top dialog and rewrites the
 * PNG, "allow" grants the permissions the kiosk asked for, as the device's prompt does. What the
 * kiosk says is printed as "Voz: ...", each toast it shows as "Aviso: ...", each text it sends
 * as "SMS a <phone>: ...", and a permission request as "Pide permisos: ...". Time passes as on
 * a device: the device has been up a while, and animation frames wait for the clock instead of
 * running it forward.
 */
package ai.talrarix.kiosk

import android.app.PendingIntent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.telephony.SmsManager
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h960dp", shadows = [KioskLauncher.Sms::class, KioskLauncher.Notice::class])
class KioskLauncher {
    private var heard = 0
    private var asked: PermissionsRequest? = null
    private var pending: PermissionsRequest? = null

    @Test
    fun launch() {
        // A device has been up a while (the help tile's two-tap guard counts from boot), and its
        // animation frames wait for the clock: a running animator does not run the clock forward.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        ShadowChoreographer.setPaused(true)
        val activity = startKiosk().get()
        run(2.0)
        show(activity)
        permissions(activity)
        val source = System.getProperty("kiosk.input") ?: return
        (if (source == "-") System.`in` else File(source).inputStream()).bufferedReader().forEachLine { line ->
            val (command, arg) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            println("> ${line.trim()}")
            when (command) {
                "tap" -> views(top(activity)).filterIsInstance<TextView>().map { it to it.text.ifEmpty { it.hint ?: "" } }
                    .let { v -> v.firstOrNull { it.second.toString().equals(arg, true) } ?: v.firstOrNull { it.second.contains(arg, true) } }
                    ?.let { touch(it.first) } ?: println("No se ve: $arg")
                "type" -> views(top(activity)).filterIsInstance<EditText>().let { f -> f.firstOrNull { it.isFocused } ?: f.firstOrNull() }
                    ?.setText(arg) ?: println("No hay campo de texto")
                "say" -> activity.processVoiceCommand(arg, true)
                "wait" -> run(arg.toDoubleOrNull() ?: 1.0)
                "show" -> show(activity)
                "allow" -> pending?.let { p ->
                    pending = null
                    shadowOf(activity.application).grantPermissions(*p.requestedPermissions)
                    activity.onRequestPermissionsResult(p.requestCode, p.requestedPermissions,
                        IntArray(p.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                } ?: println("No se piden permisos")
                "" -> {}
                else -> println("Órdenes: tap <texto>, type <texto>, say <frase>, wait <segundos>, show, allow")
            }
            run(1.0)
            spoken(activity)
            permissions(activity)
        }
    }

    /** A finger on [view]: a text field takes the focus, a list row is picked, else the view or its clickable parent is clicked. */
    private fun touch(view: View) {
        if (view is EditText) { view.requestFocus(); return }
        var v = view
        while (!v.isClickable && v.parent is View) {
            (v.parent as? AdapterView<*>)?.let { list ->
                val at = list.getPositionForView(v)
                list.performItemClick(v, at, list.getItemIdAtPosition(at)); return
            }
            v = v.parent as View
        }
        v.performClick()
    }

    /** The device's permission prompt: a new request is printed and waits for "allow". */
    private fun permissions(activity: MainActivity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === asked) return
        asked = request
        pending = request
        println("Pide permisos: " + request.requestedPermissions.joinToString { it.substringAfterLast('.') } + " (allow: conceder)")
    }

    /** The device's SMS service: each text is sent whole and printed. */
    @Implements(SmsManager::class)
    class Sms : SmsStandIn() {
        @Implementation
        override fun sendMultipartTextMessage(to: String, sc: String?, parts: ArrayList<String>,
            sent: ArrayList<PendingIntent>?, delivered: ArrayList<PendingIntent>?) =
            println("SMS a $to: " + parts.joinToString("").replace('\n', ' '))
    }

    /** The device's toasts: each one is printed when it shows. */
    @Implements(Toast::class)
    class Notice : ShadowToast() {
        @Implementation
        override fun show() {
            super.show()
            println("Aviso: " + ShadowToast.getTextOfLatestToast())
        }
    }

    /** Lets [seconds] pass on the looper's clock, in step with the wall clock (replies arrive from threads). */
    private fun run(seconds: Double) =
        repeat((seconds * 10).toInt()) { Thread.sleep(100); passMs(100) }

    /** The top dialog still showing, else the screen. */
    private fun top(activity: MainActivity): View =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView ?: activity.window.decorView

    private fun views(v: View): Sequence<View> = v.all().filter { it.isShown }

    private fun spoken(activity: MainActivity) {
        val said = activity.tts?.let { shadowOf(it).spokenTextList } ?: return
        said.drop(heard).forEach { println("Voz: $it") }
        heard = said.size
    }

    private fun show(activity: MainActivity) {
        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        top(activity).takeIf { it !== root }?.let { d ->
            println("-- diálogo --")
            printTexts(d)
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: " + File("target/home.png").absolutePath)
    }

    private fun printTexts(view: View) = views(view).filterIsInstance<TextView>().filter { it.text.isNotBlank() }
        .forEach { println(it.text.toString().replace('\n', ' ')) }
}
