/*
 * The device-side parts MainActivity joins (scale, zoom, kiosk lock, fall detection, weather,
 * WhatsApp badge, location sharing, device watch, lock-screen QR, setup guide, night mode), each
 * through the app.
 */
package ai.talrarix.kiosk

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Each test launches the kiosk with startKiosk and drives one device feature through Android's
 * shadows. restore puts back the JVM default time zone captured when the class was built, because
 * the night-mode tests call localTime.
 */
@RunWith(RobolectricTestRunner::class)
class DevicePartsTest {
    private val zone = TimeZone.getDefault()

    @After fun restore() = TimeZone.setDefault(zone)

    @Test
    fun screenScaleIsCappedForTheKiosk() {
        // A font scale of 2 is asked for, and the kiosk must cap it at 1.1.
        RuntimeEnvironment.setFontScale(2f)
        val kiosk = startKiosk().get()
        assertEquals(1.1f, kiosk.resources.configuration.fontScale, 0.001f)
        // The default 320 dp panel is below 400 dp: the density is lowered to widen it.
        assertTrue(kiosk.resources.configuration.densityDpi < app.resources.configuration.densityDpi)
    }

    @Test
    fun doubleTapZoomsTheHome() {
        val kiosk = startKiosk().get()
        // The first child of the content root is the ZoomLayout that wraps the home screen.
        val zoom = kiosk.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ZoomLayout
        // Both the down time and the event time are set to at, always at point (100, 200).
        fun touch(at: Long, action: Int) =
            zoom.dispatchTouchEvent(MotionEvent.obtain(at, at, action, 100f, 200f, 0))
        // Two taps whose downs are 150 ms apart count as a double tap and scale up the zoomed
        // child.
        touch(1_000, MotionEvent.ACTION_DOWN); touch(1_050, MotionEvent.ACTION_UP)
        touch(1_150, MotionEvent.ACTION_DOWN); touch(1_200, MotionEvent.ACTION_UP)
        assertTrue(zoom.getChildAt(0).scaleX > 1f)
    }

    @Test
    fun deviceOwnerLocksTheTaskAndSettingsReleaseIt() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(app, KioskDeviceAdminReceiver::class.java)
        // Once the app is device owner, launching the kiosk must pin the task and add the package
        // to the lock-task list.
        shadowOf(dpm).setDeviceOwner(admin)
        val kiosk = startKiosk().get()
        assertTrue(shadowOf(kiosk).isLockTask)
        assertTrue(app.packageName in dpm.getLockTaskPackages(admin))
        kiosk.findViewById<View>(R.id.tileSettings).performClick()
        // The release option in the settings dialog must undo both: the task is no longer pinned
        // and the package list is empty.
        latestDialog().tap(kiosk.getString(R.string.k_kiosk_release))
        assertFalse(shadowOf(kiosk).isLockTask)
        assertTrue(dpm.getLockTaskPackages(admin).isEmpty())
    }

    @Test
    fun fallOpensTheDialogThenTheCountdown() {
        // Fall detection is turned on before launch, because the sensor must be registered when
        // the kiosk starts.
        config.fallDetection = true
        val sensors = app.getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accel)
        val kiosk = startKiosk().get()
        fun feed(g: Float, thenMs: Long) {
            // Each event puts g times Earth gravity on the z axis, and then the simulated clock
            // moves on by thenMs.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(floatArrayOf(0f, 0f, g * SensorManager.GRAVITY_EARTH)).build())
            passMs(thenMs)
        }
        // The sequence is about 200 ms near 0.1 g, then a 5 g spike, then more than 8 s at 1 g
        // with no movement. The dialog appears only after that still phase.
        feed(0.1f, 150); feed(0.1f, 50)      // free fall
        feed(5f, 900)                        // impact
        feed(1f, 8_100); feed(1f, 0)         // stillness
        val dialog = kiosk.fallDialog as AlertDialog
        assertEquals(kiosk.getString(R.string.k_fall_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(kiosk.getString(R.string.k_fall_speech), kiosk.lastSpoken())
        // If nobody answers for 30 s, the fall dialog closes and the SOS dialog takes its place.
        passMs(30_000)
        assertNull(kiosk.fallDialog)
        assertNotNull(kiosk.sosDialog)
    }

    @Test
    fun imFineClosesTheFallDialog() {
        val kiosk = startKiosk().get()
        // onFall is called directly, with no sensor readings, to reach the dialog.
        kiosk.onFall()
        // The positive button means the person is fine: the kiosk speaks its glad line, and 30 s
        // later no SOS follows.
        kiosk.fallDialog!!.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(kiosk.getString(R.string.k_fall_glad), kiosk.lastSpoken())
        passMs(30_000)
        assertNull(kiosk.sosDialog)
    }

    @Test
    fun weatherTileShowsTheTemperatureHere() {
        // Reading the object runs its initializer before the kiosk asks for weather.
        StandIns.weather
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val home = startKiosk()
        val kiosk = home.get()
        shadowOf(kiosk.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 40.4; longitude = -3.7 })
        // Pause and resume make the kiosk look for weather again, now with the location set after
        // launch.
        home.pause().resume()
        val tile = kiosk.findViewById<View>(R.id.tileWeather)
        waitUntil("tiempo") { tile.visibility == View.VISIBLE }
        // The stand-in gives 30 - 40.4 / 3 = 16.5 °C, cloudy.
        assertEquals(kiosk.getString(R.string.k_weather, 17, kiosk.getString(R.string.k_w_cloudy)),
            kiosk.findViewById<TextView>(R.id.tvWeather).text.toString())
    }

    @Test
    fun whatsAppBadgeFollowsPendingMessages() {
        val home = startKiosk()
        val badge = home.get().findViewById<TextView>(R.id.tvWhatsApp)
        // The listener service is set up directly. A WhatsApp notification with number 3 is active
        // when it connects, so the badge shows 3.
        val service = Robolectric.setupService(WhatsAppNotifications::class.java)
        shadowOf(service).addActiveNotification("com.whatsapp", 1, Notification.Builder(app, "c").setNumber(3).build())
        service.onListenerConnected()
        assertEquals(app.getString(R.string.k_whatsapp_badge, 3), badge.text.toString())
        home.pause()
        service.onListenerDisconnected()   // no longer listened to: the badge stays as it was
        assertEquals(app.getString(R.string.k_whatsapp_badge, 3), badge.text.toString())
    }

    @Test
    fun settingsSwitchSharesTheLocation() {
        val token = linkDevice()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val kiosk = startKiosk().get()
        kiosk.findViewById<View>(R.id.tileSettings).performClick()
        // The option is labeled with the current state, off, so tapping it turns sharing on. It
        // must reach the backend and start LocationShareService.
        latestDialog().tap(kiosk.getString(R.string.k_location_off))
        waitUntil("ubicación compartida") { backend.locationSharing[token] == true }
        // Drains every started service until the shadow returns null, so the check does not depend
        // on the order of starts.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(started.any { it.component?.className == LocationShareService::class.java.name })
    }

    @Test
    fun firstStartSchedulesTheDeviceWatch() {
        val kiosk = startKiosk().get()
        // The first launch must schedule exactly one alarm, and its PendingIntent must point at
        // DeviceWatchReceiver.
        val alarm = shadowOf(kiosk.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(DeviceWatchReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
    }

    @Test
    fun linkedDeviceGetsTheLockScreenQrAndUnlinkingClearsIt() {
        linkDevice()
        val kiosk = startKiosk().get()
        val wallpaper = shadowOf(WallpaperManager.getInstance(app))
        // lockPassportSet is the kiosk's own flag. It is waited on before the lock-screen
        // wallpaper bitmap is checked.
        waitUntil("QR") { config.lockPassportSet }
        assertNotNull(wallpaper.getBitmap(WallpaperManager.FLAG_LOCK))
        kiosk.onUnlinked()   // Robolectric's WallpaperManager cannot clear: the kiosk's mark shows it
        assertFalse(config.lockPassportSet)
    }

    @Test
    fun setupGuideShowsThePendingStepAndCountrySetsNumberAndVoice() {
        val home = startKiosk()
        val kiosk = home.get()
        val setup = kiosk.findViewById<TextView>(R.id.btnSetup)
        // Builds the "next step" button text for a step title, the same way the kiosk does.
        fun step(title: Int) = kiosk.getString(R.string.ks_next_step, kiosk.getString(title))
        assertEquals(step(R.string.ks_country), setup.text.toString())
        setup.performClick()
        // Positive opens the country list. Item 1 must set both the emergency number 911 and the
        // es-MX voice.
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)   // México
        assertEquals("911", config.emergencyNumber)
        assertEquals(Locale.forLanguageTag("es-MX"), config.voiceLocale)
        assertEquals(step(R.string.ks_contacts), setup.text.toString())
        config.setContact(0, Contact("Ana", "600111222"))
        // The guide is only re-evaluated on resume, so the contact set after launch shows up once
        // pause and resume have run.
        home.pause().resume()
        assertEquals(step(R.string.ks_permissions), setup.text.toString())
    }

    @Test
    fun optionalSetupStepCanBeLeftForLater() {
        // With country, a contact and all these permissions already granted, the first pending
        // step is the optional dialer step.
        config.country = "ES"
        config.setContact(0, Contact("Ana", "600111222"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        val kiosk = startKiosk().get()
        val setup = kiosk.findViewById<TextView>(R.id.btnSetup)
        assertEquals(kiosk.getString(R.string.ks_next_step, kiosk.getString(R.string.ks_dialer)), setup.text.toString())
        setup.performClick()
        // The neutral button leaves the optional step for later and moves the guide on to linking.
        latestDialog().press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(kiosk.getString(R.string.ks_next_step, kiosk.getString(R.string.ks_link)), setup.text.toString())
    }

    @Test
    fun nightModeDimsTheScreenUntilTouched() {
        localTime(23, 30)   // night whatever the hour here
        config.nightMode = true
        val kiosk = startKiosk().get()
        val overlay = kiosk.nightOverlay!!
        assertNotNull(overlay.parent)
        // One tap on the overlay removes it, detaches it from its parent and clears the kiosk's
        // reference.
        overlay.performClick()
        assertNull(kiosk.nightOverlay)
        assertNull(overlay.parent)
    }

    @Test
    fun nightModeStaysAwayAFewMinutesAfterATouch() {
        localTime(23, 30)
        config.nightMode = true
        val kiosk = startKiosk().get()
        // A full touch, down then up, on the activity itself, not on the overlay, also keeps night
        // mode away.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            kiosk.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, 200f, 0))
        idle()
        assertNull(kiosk.nightOverlay)
        passMs(4 * 60_000L)   // the syncs of the next minutes leave it away
        assertNull(kiosk.nightOverlay)
        passMs(2 * 60_000L)   // past five minutes, the next sync brings it back
        assertNotNull(kiosk.nightOverlay)
    }
}
