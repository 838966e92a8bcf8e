/*
 * Keeps the list of calls the InCallService reports, in the order they were added, and tells
 * registered listeners about every added call, removed call and state change. The service calls
 * added and removed on the main thread, and the Call callbacks registered here arrive there too;
 * listeners always run on the main thread.
 */
package ai.talrarix.kiosk

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call

/**
 * Las llamadas del teléfono, tal como las informa [KioskCallService].
 */
object CallManager {

    private val main = Handler(Looper.getMainLooper())
    private val list = mutableListOf<Call>()
    private val listeners = LinkedHashSet<() -> Unit>()

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = notifyListeners()
    }

    /** La llamada más reciente que sigue en el teléfono; null si no hay. */
    val call: Call? get() = list.lastOrNull { stateOf(it) != Call.STATE_DISCONNECTED }

    fun stateOf(call: Call): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) call.details.state
        else @Suppress("DEPRECATION") call.state

    /** Número de la llamada; "" si está oculto o no hay llamada. */
    fun numberOf(call: Call?): String = call?.details?.handle?.schemeSpecificPart ?: ""

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    internal fun added(call: Call) {
        list.add(call)
        call.registerCallback(callback)
        notifyListeners()
    }

    internal fun removed(call: Call) {
        list.remove(call)
        call.unregisterCallback(callback)
        notifyListeners()
    }

    private fun notifyListeners() {
        // A copy is run, so a listener may add or remove listeners while being notified.
        val run = { listeners.toList().forEach { it() } }
        if (Looper.myLooper() == Looper.getMainLooper()) run() else main.post(run)
    }
}
