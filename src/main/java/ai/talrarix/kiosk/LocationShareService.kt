/*
 * Shares the device location while the shared-location setting is on, running as a foreground
 * location service with an ongoing notification. The companion sync decides whether the service
 * should run and starts or stops it. Once started, a single Runnable loops on a private
 * HandlerThread. Each pass rechecks the setting, token and permission, asks the server for the
 * current mode and interval, and requests a fix when one is due. Location callbacks record the
 * send time and post the upload back onto the same thread, so the tick and the send share live,
 * intervalMs and lastSentAt without locking.
 */
package ai.talrarix.kiosk

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

/**
 * Mientras el ajuste esté activado, envía periódicamente la ubicación del
 * dispositivo. En modo seguimiento, con el intervalo que indique el servidor
 * (como mucho un minuto entre ciclos); en modo normal, según el intervalo
 * configurado. Funciona como servicio en primer plano con notificación.
 */
class LocationShareService : Service() {

    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private var live = false
    /**
     * Sending interval in milliseconds; stays at 15 minutes until the server returns a mode.
     */
    private var intervalMs = 15 * 60 * 1000L
    /**
     * Elapsed-realtime time of the last fix handed to sendFix; 0 means nothing has been sent yet,
     * which makes the first tick always due.
     */
    private var lastSentAt = 0L

    override fun onCreate() {
        super.onCreate()
        thread = HandlerThread("ubicacion").apply { start() }
        handler = Handler(thread.looper)
    }

    /**
     * Promotes to foreground before anything else, as required after startForegroundService. If
     * that fails, the service stops and asks not to be restarted.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo compartir la ubicación", e)
            stopSelf()
            return START_NOT_STICKY
        }
        // Clears any pending tick or upload first, so repeated start commands restart one loop
        // instead of stacking parallel ones.
        handler.removeCallbacksAndMessages(null)
        handler.post(tick)
        return START_STICKY
    }

    private val tick = object : Runnable {
        override fun run() {
            val cfg = KioskConfig(this@LocationShareService)
            val token = cfg.deviceToken
            // Any of these conditions ends the service from inside the loop, so turning the
            // setting off or revoking permission needs no separate stop call.
            if (!cfg.shareLocation || token.isBlank() || !hasLocationPermission(this@LocationShareService)) {
                stopSelf()
                return
            }
            // Cada ciclo pregunta al servidor si hay modo seguimiento y con
            // qué intervalo va el modo normal.
            TalrarixApi.locationModeSync(token)?.let { mode ->
                live = mode.optBoolean("live")
                // Seconds, defaulting to 900 and clamped to 15..3600. A reply of 5 becomes 15000
                // ms, and 7200 becomes 3600000 ms.
                intervalMs = mode.optLong("interval_s", 15 * 60).coerceIn(15, 3600) * 1000
            }
            // The 2-second slack keeps a tick that lands slightly early from being skipped. With a
            // 15-minute interval and 60-second ticks, a tick 14:58 after the last send already
            // counts as due.
            val due = lastSentAt == 0L || SystemClock.elapsedRealtime() - lastSentAt >= intervalMs - 2000
            if (due) sendLocation(token)
            // In live mode the next pass comes after the interval, capped at 60 s, so a 15 s
            // interval gives 15 s ticks. In normal mode the loop wakes every minute and sends only
            // when due.
            handler.postDelayed(this, if (live) intervalMs.coerceAtMost(60_000L) else 60_000L)
        }
    }

    private fun sendLocation(token: String) {
        val priority = if (live) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
        try {
            // The try only covers exceptions thrown while the request is made. Because lastSentAt
            // is set only when a fix arrives, a request that yields nothing leaves the next tick
            // still due.
            fused.getCurrentLocation(priority, CancellationTokenSource().token)
                .addOnCompleteListener { task ->
                    val location = if (task.isSuccessful) task.result else null
                    if (location != null) {
                        sendFix(token, location)
                    } else {
                        // Sin ubicación actual: se usa la última conocida.
                        fused.lastLocation.addOnSuccessListener { last ->
                            if (last != null) sendFix(token, last)
                        }
                    }
                }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo leer la ubicación", e)
        }
    }

    private fun sendFix(token: String, location: Location) {
        // Set when the fix arrives rather than when it was requested, so the due check measures
        // time from the last real fix.
        lastSentAt = SystemClock.elapsedRealtime()
        val battery = DeviceWatch.battery(this).first
        // The completion listeners are not tied to the worker thread, so the send is posted back
        // onto it. onDestroy's removeCallbacksAndMessages also drops any send still queued there.
        handler.post {
            TalrarixApi.sendLocationSync(
                token, location.latitude, location.longitude, location.accuracy, battery
            )
        }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once; later calls find it and skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.kc_loc_channel),
                    NotificationManager.IMPORTANCE_LOW)
            )
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_location)
            .setContentTitle(getString(R.string.kc_loc_notif_title))
            .setContentText(getString(R.string.kc_loc_notif_text))
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        thread.quitSafely()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "TalrarixUbicacion"
        private const val CHANNEL = "ubicacion_familia"
        private const val NOTIFICATION_ID = 7301

        /**
         * Either fine or coarse permission is enough; the same check gates both sync and every
         * tick.
         */
        fun hasLocationPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        /** Arranca o detiene el servicio según el ajuste y los permisos. */
        fun sync(context: Context) {
            // Unlike the tick, this also refuses to run while DemoData.enabled is set.
            val cfg = KioskConfig(context)
            val shouldRun = cfg.shareLocation && cfg.deviceToken.isNotBlank() &&
                !DemoData.enabled && hasLocationPermission(context)
            val intent = Intent(context, LocationShareService::class.java)
            try {
                if (shouldRun) ContextCompat.startForegroundService(context, intent)
                else context.stopService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo arrancar el servicio de ubicación", e)
            }
        }
    }
}
