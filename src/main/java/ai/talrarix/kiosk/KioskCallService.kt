/*
 * The in-call service the system binds while the app is the default dialer. Every call is handed
 * to CallManager. An incoming call is first checked against the call filter: a hidden number, or
 * a number unknown to the contacts and trusted numbers, is rejected when the matching switch is
 * on. Otherwise a caller whose contact slot has auto-answer on is answered at once. When a call
 * ends it is reported to the backend call log with its direction, duration and outcome.
 */
package ai.talrarix.kiosk

import android.telecom.Call
import android.telecom.InCallService
import android.telecom.VideoProfile
import android.util.Log

/**
 * Servicio de llamadas del kiosco: filtra las entrantes, descuelga solo las
 * de los contactos con respuesta automática y anota cada llamada.
 */
class KioskCallService : InCallService() {

    /** Lo que se sabe de cada llamada para el registro. */
    private class Info(val incoming: Boolean, val number: String) {
        val startedAt = System.currentTimeMillis()
        var activeAt = 0L
        var blocked = false
    }

    private val config by lazy { KioskConfig(this) }
    private val info = HashMap<Call, Info>()

    /** Records the moment the call first becomes active; later changes are ignored. */
    private val tracker = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            val i = info[call] ?: return
            if (state == Call.STATE_ACTIVE && i.activeAt == 0L) i.activeAt = System.currentTimeMillis()
        }
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        val incoming = CallManager.stateOf(call) == Call.STATE_RINGING
        val number = CallManager.numberOf(call)
        val i = Info(incoming, number)
        if (CallManager.stateOf(call) == Call.STATE_ACTIVE) i.activeAt = i.startedAt
        info[call] = i
        call.registerCallback(tracker)
        CallManager.added(call)
        if (incoming) screen(call, i)
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        call.unregisterCallback(tracker)
        CallManager.removed(call)
        val i = info.remove(call) ?: return
        val durationS = if (i.activeAt > 0L) ((System.currentTimeMillis() - i.activeAt) / 1000).toInt() else 0
        TalrarixApi.callLog(
            config.deviceToken, i.incoming, i.number, knownContact(i.number)?.name ?: "", i.startedAt,
            durationS, i.activeAt > 0L, i.blocked,
        )
    }

    /** Filtro de llamadas y respuesta automática para una entrante. */
    private fun screen(call: Call, i: Info) {
        val key = KioskConfig.phoneKey(i.number)
        val known = knownContact(i.number) != null
        if ((config.blockHiddenCalls && i.number.isBlank()) || (config.onlyKnownCallers && !known)) {
            i.blocked = true
            Log.i(TAG, "Llamada bloqueada: ${i.number.ifBlank { "oculto" }}")
            try { call.reject(false, null) } catch (e: Exception) { Log.w(TAG, "No se pudo rechazar", e) }
            return
        }
        if (key.isEmpty()) return
        val slot = config.contacts.indexOfFirst { it.isSet && KioskConfig.phoneKey(it.phone) == key }
        if (slot >= 0 && config.isAutoAnswer(slot)) {
            try { call.answer(VideoProfile.STATE_AUDIO_ONLY) } catch (e: Exception) { Log.w(TAG, "No se pudo descolgar", e) }
        }
    }

    /** Contacto o número de confianza con ese número; null si no es conocido. */
    private fun knownContact(number: String): Contact? {
        val key = KioskConfig.phoneKey(number)
        if (key.isEmpty()) return null
        return (config.allContacts + config.trustedNumbers).firstOrNull { KioskConfig.phoneKey(it.phone) == key }
    }

    private companion object {
        const val TAG = "KioskCallService"
    }
}
