/*
 * Sends the SOS and device-alert text messages. The recipients are the phones of the set contact
 * slots plus the family alert number, one per phoneKey. send texts each of them through the
 * system SmsManager, splitting long texts into parts, and counts the recipients that went out; a
 * failure for one recipient is logged and does not stop the others.
 */
package ai.talrarix.kiosk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.util.Log

/**
 * Avisos por SMS a la familia (SOS, batería baja, sin internet).
 */
object SosSms {

    private const val TAG = "SosSms"

    fun hasPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    /** Teléfonos que reciben el aviso, sin repetidos ni vacíos. */
    fun recipients(config: KioskConfig): List<String> =
        (config.contacts.map { it.phone } + config.familyAlertNumber)
            .filter { it.isNotBlank() }
            .distinctBy { KioskConfig.phoneKey(it) }

    /** Envía [text] a cada destinatario; devuelve a cuántos se envió. */
    fun send(context: Context, config: KioskConfig, text: String): Int {
        // SmsManager es servicio del sistema desde Android 12; antes se pide con getDefault().
        val sms = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) context.getSystemService(SmsManager::class.java)
            else @Suppress("DEPRECATION") SmsManager.getDefault()) ?: return 0
        var sent = 0
        for (to in recipients(config)) {
            try {
                sms.sendMultipartTextMessage(to, null, sms.divideMessage(text), null, null)
                sent++
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo enviar el SMS", e)
            }
        }
        return sent
    }
}
