/*
 * Runs a periodic health check of the device that texts the SOS recipients about low battery and
 * lost internet. schedule sets an inexact repeating wakeup alarm that broadcasts to
 * DeviceWatchReceiver every 15 minutes. check reads battery and connectivity state. Its anti-spam
 * markers (lowBatterySmsSent, offlineSince and offlineSmsSent) persist in KioskConfig between
 * passes. A pass does nothing when device alerts are off, demo mode is on, SMS permission is
 * missing or there are no recipients.
 */
package ai.talrarix.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.SystemClock
import android.util.Log

/**
 * Vigilancia del propio dispositivo: avisa por SMS cuando la unidad se queda
 * sin batería o deja de haber internet.
 *
 * Antispam: la batería avisa UNA vez al cruzar el umbral y se rearma al
 * cargar o al volver al 30 %; offline manda un aviso solo tras
 * [OFFLINE_ALERT_MS] sin red y otro "vuelta" al restaurarla.
 */
object DeviceWatch {

    private const val TAG = "DeviceWatch"
    private const val INTERVAL_MS = 15L * 60_000            // cada 15 min
    /** Umbral de batería baja (%). */
    const val LOW_BATTERY = 15
    private const val OFFLINE_ALERT_MS = 60L * 60_000       // una hora sin red antes de avisar

    fun schedule(context: Context) {
        // Without an AlarmManager nothing is scheduled. A platform exception is logged instead of
        // being thrown.
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        try {
            alarm.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MS,
                INTERVAL_MS,
                pending(context),
            )
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo programar la vigilancia", e)
        }
    }

    /**
     * The request code is fixed and FLAG_UPDATE_CURRENT is set, so repeated schedule calls reuse
     * one PendingIntent. The new alarm then replaces the old one instead of adding a second.
     */
    private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 7301,
        Intent(context, DeviceWatchReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Nivel actual (0..100) y si está cargando. */
    fun battery(context: Context): Pair<Int, Boolean> {
        // A null receiver only returns the sticky battery broadcast. If there is none, the result
        // is full and charging, so no battery alert can fire.
        val i = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return 100 to true
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        val charging = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // Converts to a percentage: level 45 on scale 50 gives 90. A missing level counts as 100,
        // and the scale is at least 1, which avoids division by zero.
        return (if (level >= 0) level * 100 / scale else 100) to charging
    }

    /** Hay red con internet real (validada). */
    fun isOnline(context: Context): Boolean {
        // A missing service counts as online. No active network or no capabilities counts as
        // offline.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Una pasada de comprobación. */
    fun check(context: Context) {
        val config = KioskConfig(context)
        if (!config.deviceAlerts || config.demoMode) return
        if (!SosSms.hasPermission(context) || SosSms.recipients(config).isEmpty()) return
        val who = personName(context, config)
        val (level, charging) = battery(context)

        // BATERÍA BAJA — una vez al cruzar el umbral, se rearma al cargar o al volver al 30 %.
        if (!charging && level < 30) {
            if (level <= LOW_BATTERY && !config.lowBatterySmsSent) {
                config.lowBatterySmsSent = true
                SosSms.send(context, config,
                    context.getString(R.string.k_battery_sms, who, level))
            }
        } else {
            config.lowBatterySmsSent = false        // recuperada: listo para avisar otra vez
        }

        // CONECTIVIDAD
        val now = System.currentTimeMillis()
        // The back-online SMS goes out only if an offline SMS was sent earlier. Both markers are
        // then reset.
        if (isOnline(context)) {
            if (config.offlineSmsSent) {
                SosSms.send(context, config, context.getString(R.string.k_online_sms, who))
            }
            config.offlineSince = 0L
            config.offlineSmsSent = false
        } else {
            // The first offline pass records the start time. The alert fires on the first later
            // pass at least 60 minutes after it, and it is sent once until the network returns.
            if (config.offlineSince == 0L) config.offlineSince = now
            if (!config.offlineSmsSent && now - config.offlineSince >= OFFLINE_ALERT_MS) {
                config.offlineSmsSent = true
                SosSms.send(context, config,
                    context.getString(R.string.k_offline_sms, who))
            }
        }
    }

    private fun personName(context: Context, config: KioskConfig): String {
        // Uses the first word of the configured person name if there is one. Otherwise it uses the
        // linked patient's first word, unless that word is blank or contains @ or a digit; then a
        // generic string is used.
        config.personName.trim().substringBefore(' ').takeIf { it.isNotBlank() }?.let { return it }
        val linked = config.linkedPatientName.trim().substringBefore(' ')
        val isRawRef = linked.isBlank() || linked.contains('@') || linked.any(Char::isDigit)
        return if (isRawRef) context.getString(R.string.k_missed_sms_someone) else linked
    }
}
