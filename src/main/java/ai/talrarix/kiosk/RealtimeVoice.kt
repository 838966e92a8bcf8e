/*
 * The live voice conversation with Talrarix. start asks the backend for a session with
 * POST {TalrarixApi.BASE_URL}/api/device/realtime (header X-Device-Token; 200 answers
 * {"ws_url": "ws://..."}, 401/402 refuse it) and opens a WebSocket there, again with the token
 * in X-Device-Token. Every frame is a JSON text frame with a "type". Audio goes both ways as
 * 16 kHz mono PCM16 little-endian, base64 in "data", about 100 ms of microphone per frame.
 *
 * Kiosk -> backend:
 *   {"type":"start","lang":"es","instructions":"...","first_user_text":"..."}  first frame; the
 *                                                     last key only when something was already said
 *   {"type":"audio","data":"<base64 PCM16>"}          the microphone, from AudioRecord
 *   {"type":"tool_result","call_id":"...","output":"..."}  the kiosk's answer to a tool_call
 *   {"type":"goodbye","instructions":"..."}           asks for a last short answer
 * Backend -> kiosk:
 *   {"type":"user_speaking"}                          the user began to talk
 *   {"type":"user_text","text":"..."}                 what the user said, transcribed
 *   {"type":"assistant_text","text":"...","done":true|false}
 *   {"type":"assistant_audio","data":"<base64 PCM16>"}  played with AudioTrack; the first of an
 *                                                     answer means the assistant is speaking
 *   {"type":"assistant_done"}                         the answer is complete: once its audio has
 *                                                     played, the assistant is silent again
 *   {"type":"tool_call","call_id":"...","name":"...","args":{...}}
 * The session is connected when the WebSocket opens; the kiosk hangs up with close code 1000.
 * A refused session, a failed connection or a dropped socket ends failed; stop or the backend's
 * close ends normally. Every callback runs on the main thread, and onEnded reaches the listener
 * exactly once per instance.
 */
package ai.talrarix.kiosk

import android.app.Activity
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Conversación de voz en tiempo real con Talrarix: micrófono al backend, voz de la IA por el
 * altavoz y las funciones que la IA pide, respondidas por el kiosco.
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
    @Volatile private var ended = false
    private var call: Call? = null
    @Volatile private var ws: WebSocket? = null
    private var track: AudioTrack? = null
    /** Momento (uptime) en que termina de sonar el audio ya entregado al altavoz. */
    @Volatile private var playedUntil = 0L
    private var speaking = false
    private val silent = Runnable {
        if (speaking && !ended) { speaking = false; listener.onAssistantSpeaking(false) }
    }

    fun start(token: String, lang: String, instructions: String, firstUserText: String?) {
        val first = JSONObject().put("type", "start").put("lang", lang).put("instructions", instructions)
            .put("first_user_text", firstUserText?.takeIf { it.isNotBlank() })
        val req = Request.Builder().url("${TalrarixApi.BASE_URL}/api/device/realtime")
            .header("X-Device-Token", token).post("{}".toRequestBody("application/json".toMediaType())).build()
        call = http.newCall(req).also {
            it.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = fail()
                override fun onResponse(call: Call, response: Response) {
                    // Sesión rechazada (sin vincular, sin suscripción) o respuesta rara: falla.
                    val url = response.use { r ->
                        if (r.isSuccessful) runCatching { JSONObject(r.body!!.string()).getString("ws_url") }.getOrNull() else null
                    }
                    if (url == null) return fail()
                    val wsReq = Request.Builder().url(url).header("X-Device-Token", token).build()
                    if (!ended) ws = http.newWebSocket(wsReq, Events(first))
                }
            })
        }
    }

    /** Pide a la IA una última respuesta corta (la despedida). */
    fun sayGoodbye(instructions: String) {
        ws?.send(JSONObject().put("type", "goodbye").put("instructions", instructions).toString())
    }

    /** Cuelga: suelta el micrófono y el altavoz. */
    fun stop() = end(failed = false)

    private fun fail() { main.post { end(failed = true) } }

    private fun end(failed: Boolean) {
        if (ended) return
        ended = true
        call?.cancel()
        ws?.close(1000, null)
        main.removeCallbacks(silent)
        releaseTrack()
        listener.onEnded(failed)
    }

    private inner class Events(private val first: JSONObject) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!openAudio(webSocket)) { webSocket.cancel(); return fail() }
            webSocket.send(first.toString())
            main.post { if (!ended) listener.onConnected() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val e = runCatching { JSONObject(text) }.getOrNull() ?: return
            // El audio se entrega al altavoz en este hilo, en orden con el resto de eventos.
            if (e.optString("type") == "assistant_audio") play(Base64.decode(e.optString("data"), Base64.DEFAULT))
            main.post { if (!ended) handle(webSocket, e) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            main.post { end(failed = false) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = fail()
    }

    private fun handle(webSocket: WebSocket, e: JSONObject) {
        when (e.optString("type")) {
            "user_speaking" -> listener.onUserSpeaking()
            "user_text" -> listener.onUserText(e.optString("text"))
            "assistant_text" -> listener.onAssistantText(e.optString("text"), e.optBoolean("done"))
            "assistant_audio" -> {
                main.removeCallbacks(silent)
                if (!speaking) { speaking = true; listener.onAssistantSpeaking(true) }
            }
            // Calla cuando termina de sonar lo ya recibido.
            "assistant_done" -> main.postAtTime(silent, maxOf(playedUntil, SystemClock.uptimeMillis()))
            "tool_call" -> {
                val id = e.optString("call_id")
                listener.onTool(e.optString("name"), e.optJSONObject("args") ?: JSONObject()) { output ->
                    webSocket.send(JSONObject().put("type", "tool_result").put("call_id", id).put("output", output).toString())
                }
            }
        }
    }

    /** Abre el altavoz y el micrófono; el micrófono se envía desde su propio hilo hasta colgar. */
    @Synchronized
    private fun openAudio(webSocket: WebSocket): Boolean {
        if (ended) return false
        val rec = try {
            track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE))
                .build().apply { play() }
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), CHUNK * 2))
                .takeIf { it.state == AudioRecord.STATE_INITIALIZED } ?: throw IllegalStateException("sin micrófono")
        } catch (e: Exception) {   // sin permiso o micrófono ocupado
            releaseTrack()
            return false
        }
        Thread {
            val buf = ByteArray(CHUNK)
            try {
                rec.startRecording()
                while (!ended) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n < 0) break
                    if (n > 0) webSocket.send(JSONObject().put("type", "audio")
                        .put("data", Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)).toString())
                }
            } catch (e: Exception) {
            } finally {
                try { rec.stop() } catch (e: Exception) {}
                rec.release()
            }
        }.start()
        return true
    }

    private fun play(pcm: ByteArray) {
        // La escritura espera a que haya sitio en el altavoz: fuera del candado, que stop no espere.
        val t = synchronized(this) { track } ?: return
        playedUntil = maxOf(playedUntil, SystemClock.uptimeMillis()) + pcm.size * 1000L / (RATE * 2)
        try { t.write(pcm, 0, pcm.size) } catch (e: Exception) {}
    }

    @Synchronized
    private fun releaseTrack() {
        try { track?.stop() } catch (e: Exception) {}
        track?.release()
        track = null
    }

    companion object {
        private const val RATE = 16_000
        /** 100 ms de micrófono, en bytes. */
        private const val CHUNK = RATE / 10 * 2
        private val http = OkHttpClient()
    }
}
