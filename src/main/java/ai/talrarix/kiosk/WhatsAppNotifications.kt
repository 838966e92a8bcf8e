/*
 * Keeps a process-wide count of pending WhatsApp notifications in the companion's pending field
 * and pushes it to registered callbacks. The system invokes the service callbacks; each one
 * rebuilds the count from scratch over all active notifications, so no per-notification state is
 * kept. isEnabled checks the secure setting that lists enabled listeners, letting callers tell a
 * zero count from access never granted.
 */
package ai.talrarix.kiosk

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * A tiny NotificationListenerService whose only job is to count pending WhatsApp (and WhatsApp Business)
 * notifications and report the count to registered listeners. It never reads or stores message CONTENT —
 * only the package, flags, category and `number` of each active notification. Group summaries are skipped;
 * each remaining notification counts as its `number`, or 1 when that is not set.
 */
class WhatsAppNotifications : NotificationListenerService() {

    /**
     * Every event triggers a full recount rather than an incremental update, so the count cannot
     * drift from what is actually shown.
     */
    override fun onListenerConnected() = recount()
    override fun onNotificationPosted(sbn: StatusBarNotification) = recount()
    override fun onNotificationRemoved(sbn: StatusBarNotification) = recount()
    /**
     * Once disconnected, the count drops to 0 so listeners don't keep showing a stale number.
     */
    override fun onListenerDisconnected() {
        pending = 0
        notifyListeners()
    }

    private fun recount() {
        // If the active list can't be read, recount returns early and the previous count stays.
        val active = try {
            @Suppress("DEPRECATION")
            activeNotifications
        } catch (e: Exception) {
            null
        } ?: return

        var total = 0
        for (sbn in active) {
            if (sbn.packageName !in WHATSAPP) continue
            val n = sbn.notification ?: continue
            if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) continue
            // Only uncategorised, "msg" and "missed_call" notifications count; e.g. one with
            // number 3 plus one with number 0 gives 4.
            if (n.category == null || n.category == "msg" || n.category == "missed_call") {
                total += if (n.number > 0) n.number else 1
            }
        }
        pending = total
        notifyListeners()
    }

    companion object {
        val WHATSAPP = setOf("com.whatsapp", "com.whatsapp.w4b")

        /** Pending WhatsApp message count (0 = none / not enabled). */
        @Volatile
        var pending = 0
            private set

        /**
         * A set in insertion order, so adding the same lambda twice registers it once and
         * callbacks fire in registration order.
         */
        private val listeners = LinkedHashSet<(Int) -> Unit>()
        fun addListener(l: (Int) -> Unit) { synchronized(listeners) { listeners.add(l) } }
        fun removeListener(l: (Int) -> Unit) { synchronized(listeners) { listeners.remove(l) } }
        private fun notifyListeners() {
            // Callbacks run on a copy outside the lock, so a listener may add or remove listeners
            // during notification.
            val snapshot = synchronized(listeners) { listeners.toList() }
            snapshot.forEach { it(pending) }
        }

        /** True once the user has enabled "Notification access" for this listener. */
        fun isEnabled(context: Context): Boolean =
            isComponentEnabled(context, "enabled_notification_listeners", WhatsAppNotifications::class.java)
    }
}

/** True when [cls] is listed in the secure [setting] of enabled services. */
internal fun isComponentEnabled(context: Context, setting: String, cls: Class<*>): Boolean {
    // The setting is a colon-separated list of flattened component names; a null value
    // means none is enabled.
    val flat = Settings.Secure.getString(context.contentResolver, setting)
        ?: return false
    val mine = ComponentName(context, cls)
    return flat.split(":").any { ComponentName.unflattenFromString(it) == mine }
}
