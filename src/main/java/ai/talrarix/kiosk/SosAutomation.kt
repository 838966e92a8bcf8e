/*
 * Holds the one pending WhatsApp SOS job: which chat to send to, the text and the WhatsApp
 * package. The SOS flow queues it with start before opening WhatsApp and drops it with cancel;
 * SosWhatsAppService is the one that carries it out.
 */
package ai.talrarix.kiosk

/**
 * Aviso SOS por WhatsApp pendiente de enviar.
 */
object SosAutomation {

    /** Dónde se envía el aviso. */
    sealed class Target {
        /** El grupo familiar con ese nombre. */
        data class Group(val name: String) : Target()
        /** El chat que ya se abrió. */
        object OpenedChat : Target()
    }

    data class Job(val target: Target, val text: String, val pkg: String)

    @Volatile
    var pending: Job? = null
        private set

    fun start(job: Job) { pending = job }

    fun cancel() { pending = null }
}
