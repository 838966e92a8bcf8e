/*
 * Handles PackageInstaller status broadcasts that carry the app's own update action. Success is
 * ignored, and any other status except a pending user action is logged with the installer's
 * message. For a pending user action, the confirmation intent is launched only after it resolves
 * to an activity in a different package that carries the system flag. isSystemInstaller supplies
 * that flag check from the package's ApplicationInfo.
 */
package ai.talrarix.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Receptor del estado de instalación de `PackageInstaller`.
 *
 * - `STATUS_SUCCESS`  instalación completa: no hace nada.
 * - `STATUS_PENDING_USER_ACTION`  el sistema requiere que el usuario
 *   confirme la instalación: se lanza el intent de confirmación, solo si lo
 *   aloja el instalador del sistema.
 * - cualquier otro estado  error de instalación: se registra.
 */
class InstallStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are dropped before any extra is read.
        if (intent.action != "ai.talrarix.kiosk.UPDATE_STATUS") return
        // A missing status extra defaults to STATUS_FAILURE, so it falls into the logging branch
        // instead of counting as success.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // A null confirmation extra is ignored without logging.
                if (confirmIntent != null) {
                    // El extra llega de los extras del broadcast: no confiar en
                    // él sin comprobar quién aloja la activity de confirmación.
                    val installer = confirmIntent.resolveActivity(context.packageManager)
                    if (installer != null &&
                        installer.packageName != context.packageName &&
                        isSystemInstaller(context, installer.packageName)
                    ) {
                        // Pinning the package keeps the launch on the package that was just
                        // checked, even if resolution would pick another activity later.
                        confirmIntent.setPackage(installer.packageName)
                        // Sin permisos de URI heredados del extra.
                        confirmIntent.flags =
                            confirmIntent.flags and (
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                                ).inv()
                        // Needed because a receiver's Context is not an Activity, so startActivity
                        // requires a new task.
                        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            context.startActivity(confirmIntent)
                        } catch (e: Exception) {
                            // Failures such as ActivityNotFoundException or SecurityException are
                            // logged and swallowed, so onReceive still returns normally.
                            Log.w(TAG, "No se pudo pedir confirmación", e)
                        }
                    } else {
                        Log.w(TAG, "Confirmación de instalación ignorada: no es el instalador del sistema")
                    }
                }
            }
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w(TAG, "Actualización no instalada: $msg")
            }
        }
    }

    /** ¿La app que pide confirmar es una app del sistema? */
    private fun isSystemInstaller(context: Context, pkg: String): Boolean = try {
        val info = context.packageManager.getApplicationInfo(pkg, 0)
        // This parses as (flags and FLAG_SYSTEM) != 0, because Kotlin infix calls bind tighter
        // than !=.
        info.flags and ApplicationInfo.FLAG_SYSTEM != 0
    } catch (_: Exception) {
        // An unknown package (NameNotFoundException) or any other lookup error counts as not a
        // system app, so the confirmation is refused.
        false
    }

    private companion object {
        const val TAG = "TalrarixKiosk"
    }
}
