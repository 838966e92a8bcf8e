/*
 * Configures lock-task mode and a persistent Home activity through DevicePolicyManager, but only
 * while the app is device owner, and undoes both when releasing ownership. apply builds the
 * lock-task allowlist, enables status-bar info and global actions on Android P and later, and
 * routes Home to MainActivity. release clears what apply set before dropping ownership. Both check
 * ownership first; a SecurityException becomes a log entry in apply and a false return in release.
 */
package ai.talrarix.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telecom.TelecomManager
import android.util.Log

/**
 * Aplica la configuración de kiosko mediante el administrador de dispositivo.
 * Si la app no es propietaria del dispositivo no hace nada; las
 * `SecurityException` se registran y se ignoran.
 */
object KioskPolicy {

    private const val TAG = "KioskPolicy"

    /**
     * This admin component identifies the app in every DevicePolicyManager call, so it must be the
     * component registered as device owner.
     */
    private fun admin(context: Context) =
        ComponentName(context, KioskDeviceAdminReceiver::class.java)

    /**
     * The result can be null when the device-policy service is unavailable; isDeviceOwner then
     * returns false, and apply and release return early.
     */
    private fun dpm(context: Context) =
        context.getSystemService(DevicePolicyManager::class.java)

    /** ¿La app es la propietaria del dispositivo (kiosko activo)? */
    fun isDeviceOwner(context: Context): Boolean =
        dpm(context)?.isDeviceOwnerApp(context.packageName) == true

    /**
     * Aplica la configuración de kiosko. Solo tiene efecto si es propietario
     * del dispositivo; en otro caso no hace nada.
     */
    fun apply(context: Context) {
        if (!isDeviceOwner(context)) return
        val dpm = dpm(context) ?: return
        val me = admin(context)
        try {
            // TelecomManager may be null; the two dialer entries then become null and are removed
            // by filterNotNull.
            val telecom = context.getSystemService(TelecomManager::class.java)
            // Paquetes que pueden lanzarse en la tarea fijada: el lanzador,
            // las apps de Talrarix/VitalAI y WhatsApp. Todo lo demás queda bloqueado.
            val allowed = listOf(
                context.packageName,
                "ai.talrarix.app",
                "com.vitalai.app",
                "com.whatsapp",
                "com.whatsapp.w4b",
                // Marcador predeterminado y del sistema, para que las llamadas
                // sigan funcionando durante el kiosko.
                telecom?.defaultDialerPackage,
                telecom
                    ?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.systemDialerPackage else null },
            )
                .filterNotNull()
                .distinct()
                .toTypedArray()
            // Each call replaces the whole allowlist, so calling apply again gives the same
            // result; packages left off the list cannot start inside the locked task.
            dpm.setLockTaskPackages(me, allowed)

            // Funciones del sistema permitidas en la tarea fijada: información
            // del sistema en la barra de estado y el menú de acciones globales.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The feature flags are ORed into one mask; any feature not in the mask, such as
                // Home, Overview or notifications, stays disabled in lock task.
                dpm.setLockTaskFeatures(
                    me,
                    DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or
                        DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                )
            }

            // El Home queda resuelto de forma persistente a nuestro lanzador.
            val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // A persistent preferred activity survives reboots and overrides the user's Home
            // choice until release clears it.
            dpm.addPersistentPreferredActivity(
                me,
                homeFilter,
                ComponentName(context, MainActivity::class.java)
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "No se pudo aplicar la configuración de kiosko", e)
        }
    }

    /**
     * Renuncia al rol de propietario del dispositivo: quita el Home persistente
     * y los paquetes de la tarea fijada, y luego limpia el owner. Devuelve si
     * se pudo liberar.
     */
    fun release(context: Context): Boolean {
        if (!isDeviceOwner(context)) return false
        val dpm = dpm(context) ?: return false
        val me = admin(context)
        return try {
            // This removes only preferred activities owned by this package, which covers the Home
            // entry added in apply.
            dpm.clearPackagePersistentPreferredActivities(me, context.packageName)
            dpm.setLockTaskPackages(me, emptyArray())
            // This call must come last, because once ownership is cleared the earlier
            // DevicePolicyManager calls would throw SecurityException.
            dpm.clearDeviceOwnerApp(context.packageName)
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "No se pudo liberar el teléfono", e)
            false
        }
    }
}
