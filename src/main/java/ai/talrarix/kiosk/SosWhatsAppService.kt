/*
 * The accessibility service that will carry out the pending SosAutomation job inside WhatsApp.
 * For now it reacts to no event. isEnabled checks the secure setting that lists the enabled
 * accessibility services, so callers know whether the job can be automated at all.
 */
package ai.talrarix.kiosk

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent

/**
 * Servicio de accesibilidad que envía el aviso SOS en WhatsApp.
 */
class SosWhatsAppService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        /** True once the user has turned this service on in the accessibility settings. */
        fun isEnabled(context: Context): Boolean {
            // A colon-separated list of flattened component names; null means none is enabled.
            val flat = Settings.Secure.getString(context.contentResolver, "enabled_accessibility_services")
                ?: return false
            val mine = ComponentName(context, SosWhatsAppService::class.java)
            return flat.split(":").any { ComponentName.unflattenFromString(it) == mine }
        }
    }
}
