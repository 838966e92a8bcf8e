/*
 * Reacts to boot, quick-boot power-on and app-update broadcasts by rescheduling DeviceWatch and
 * then bringing MainActivity to the front; any other action is ignored.
 */
package ai.talrarix.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Arranca el kiosk solo al encender el aparato (o tras una actualización). */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            -> {
                // Reprograma la vigilancia del dispositivo y abre el kiosko.
                DeviceWatch.schedule(context)
                openKiosk(context)
            }
        }
    }

    private fun openKiosk(context: Context) {
        val launch = Intent(context, MainActivity::class.java).apply {
            // A receiver has no task of its own, so NEW_TASK is required to start an activity
            // here; CLEAR_TOP drops anything above an existing MainActivity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        try {
            context.startActivity(launch)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo abrir el kiosko", e)
        }
    }

    private companion object {
        const val TAG = "TalrarixKiosk"
    }
}
