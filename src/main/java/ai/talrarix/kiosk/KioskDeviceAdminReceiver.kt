/*
 * The device-admin component that KioskPolicy names in every DevicePolicyManager call. It needs no
 * code of its own: the system only has to find it declared in the manifest.
 */
package ai.talrarix.kiosk

import android.app.admin.DeviceAdminReceiver

/** Componente de administrador del dispositivo del kiosco. */
class KioskDeviceAdminReceiver : DeviceAdminReceiver()
