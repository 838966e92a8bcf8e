/*
 * The live voice conversation with Talrarix. No session can be opened yet, so start reports a
 * failed end on the main thread and the caller falls back to its own voice path. onEnded reaches
 * the listener exactly once per instance, whether through start or stop.
 */
package ai.talrarix.kiosk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Conversación de voz en tiempo real con Talrarix.
 */
class RealtimeVoice(private val activity: Activity, private val listener: Listener) {

    /** Avisos de la conversación; todos llegan en el hilo principal. */
    interface Listener {
        fun onConnected()
        fun onUserSpeaking()
        fun onAssistantSpeaking(speaking: Boolean)
        fun onAssistantText(text: String, done: Boolean)
        fun onUserText(text: String)
        fun onTool(name: String, args: JSONObject, reply: (String) -> Unit)
        fun onEnded(failed: Boolean)
    }

    private val main = Handler(Looper.getMainLooper())
    private var ended = false

    fun start(token: String, lang: String, instructions: String, firstUserText: String?) {
        // Posted rather than called, so the caller has stored this session before onEnded runs.
        main.post { end(failed = true) }
    }

    fun stop() = end(failed = false)

    fun sayGoodbye(instructions: String) {}

    private fun end(failed: Boolean) {
        if (ended) return
        ended = true
        listener.onEnded(failed)
    }
}
