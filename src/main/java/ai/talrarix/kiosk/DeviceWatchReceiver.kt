/*
 * Receives the repeating DeviceWatch alarm and runs one check pass on a background thread, keeping
 * the broadcast alive with goAsync until the pass ends.
 */
package ai.talrarix.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Lanza una pasada de [DeviceWatch] cada vez que suena su alarma. */
class DeviceWatchReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val pending = goAsync()
        Thread {
            try {
                DeviceWatch.check(app)
            } catch (e: Exception) {
                Log.w("DeviceWatch", "Falló la comprobación", e)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
