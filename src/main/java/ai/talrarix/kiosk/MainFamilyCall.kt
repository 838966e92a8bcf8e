/*
 * Family video calls as extensions on MainActivity. A call to a relative who has a backend id
 * starts with callFamilySync off the main thread and opens the call's room in
 * TalrarixWebActivity, which follows the call and hangs it up. syncWithBackend polls
 * incomingCallSync; a call from the family rings here with answer and decline.
 */
package ai.talrarix.kiosk

import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Videollamada a un familiar de Talrarix; si no sale, llamada de teléfono. */
fun MainActivity.videoCallFamily(contact: Contact) {
    val token = config.deviceToken
    speak(getString(R.string.kv_calling_family, contact.name.ifBlank { contact.phone }))
    Thread {
        val call = TalrarixApi.callFamilySync(token, contact.id)
        runOnUiThread {
            when {
                call != null -> openCallRoom(call)
                contact.phone.isNotBlank() -> makeDirectCall(contact.phone)
                else -> speak(getString(R.string.kv_offline))
            }
        }
    }.start()
}

/** Abre la sala de [call] en la web del kiosco, que sigue la llamada y la cuelga. */
fun MainActivity.openCallRoom(call: TalrarixApi.FamilyCall) {
    val url = call.roomUrl
    if (url == null) { endFamilyCall(call.id); speak(getString(R.string.kv_offline)); return }
    startActivity(Intent(this, TalrarixWebActivity::class.java)
        .putExtra(TalrarixWebActivity.EXTRA_URL, url)
        .putExtra(TalrarixWebActivity.EXTRA_CALL_ID, call.id))
}

/** Cuelga la llamada [id] en el backend, fuera del hilo principal. */
fun MainActivity.endFamilyCall(id: Int) {
    val token = config.deviceToken
    Thread { TalrarixApi.endCallSync(token, id) }.start()
}

/** Llamada de la familia que suena ([call]) o ninguna (null: se quita el aviso). */
fun MainActivity.ringFamilyCall(call: TalrarixApi.FamilyCall?) {
    if (call == null) { familyCallDialog?.dismiss(); familyCallDialog = null; return }
    if (familyCallDialog?.isShowing == true) return
    val token = config.deviceToken
    speak(getString(R.string.k_call_from, call.from))
    familyCallDialog = MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.k_call_from, call.from))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.k_call_answer)) { _, _ ->
            Thread {
                val answered = TalrarixApi.answerCallSync(token, call.id)
                runOnUiThread { if (answered != null) openCallRoom(answered) else speak(getString(R.string.kv_offline)) }
            }.start()
        }
        .setNegativeButton(getString(R.string.k_call_decline)) { _, _ -> endFamilyCall(call.id) }
        .show()
}
