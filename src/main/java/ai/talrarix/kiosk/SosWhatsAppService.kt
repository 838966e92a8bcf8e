/*
 * The accessibility service that carries out the pending SosAutomation job inside WhatsApp. On
 * each window event from WhatsApp it reads the active window: for a group job it opens the chat
 * whose title is the group's name, then puts the text in the message field, presses send once and
 * clears the job. isEnabled checks the secure setting that lists the enabled accessibility
 * services, so callers know whether the job can be automated at all.
 */
package ai.talrarix.kiosk

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Servicio de accesibilidad que envía el aviso SOS en WhatsApp.
 */
class SosWhatsAppService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val job = SosAutomation.pending ?: return
        if (event?.packageName?.toString() !in WhatsAppNotifications.WHATSAPP) return
        val root = rootInActiveWindow ?: return
        // El campo de mensaje solo está dentro de un chat.
        val field = find(root) { it.className?.toString() == "android.widget.EditText" }
        val target = job.target
        if (target is SosAutomation.Target.Group) {
            // El título del chat del grupo o, en la lista de chats, su fila.
            val title = find(root) { it !== field && it.text?.toString() == target.name } ?: return
            if (field == null) { clickable(title).performAction(AccessibilityNodeInfo.ACTION_CLICK); return }
        }
        if (field == null) return
        if (field.text?.toString() != job.text) {
            field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, job.text)
            })
        }
        // El botón de enviar aparece cuando hay texto; si aún no está, se espera al siguiente evento.
        val send = find(root) {
            it.viewIdResourceName?.endsWith("/send") == true ||
                it.contentDescription?.toString() in setOf("Enviar", "Send")
        } ?: return
        SosAutomation.cancel()
        clickable(send).performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    override fun onInterrupt() {}

    /** El primer nodo del árbol (en profundidad) que cumple [test]. */
    private fun find(node: AccessibilityNodeInfo, test: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        if (test(node)) return node
        for (i in 0 until node.childCount) node.getChild(i)?.let { c -> find(c, test)?.let { return it } }
        return null
    }

    /** El propio nodo si se puede pulsar; si no, el primer padre que se pueda. */
    private fun clickable(node: AccessibilityNodeInfo): AccessibilityNodeInfo =
        generateSequence(node) { it.parent }.firstOrNull { it.isClickable } ?: node

    companion object {
        /** True once the user has turned this service on in the accessibility settings. */
        fun isEnabled(context: Context): Boolean =
            isComponentEnabled(context, "enabled_accessibility_services", SosWhatsAppService::class.java)
    }
}
