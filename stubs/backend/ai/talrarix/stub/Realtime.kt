// Stand-in for the backend's live voice session (the realtime language model behind
// POST /api/device/realtime, whose answer {"ws_url": ...} points here). The JDK's HttpServer
// cannot upgrade to WebSocket, so this is a second server on its own port (OkHttp's
// MockWebServer, test class path only), started and stopped by Backend. Each ws_url holds a
// one-time session id bound to the device token, which the socket must send again in
// X-Device-Token. It speaks the JSON protocol written at the top of the kiosk's RealtimeVoice.kt.
// NOT a model: it greets, answers with a short tone and text built from what was said, and turns
// plain keywords into the kiosk's tool calls. Speech recognition is a transcription handed over
// by a test (Backend.nextTranscript), taken when the next microphone frame arrives.
package ai.talrarix.stub

import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class Realtime(private val takeTranscript: () -> String?) {
    private val server = MockWebServer()
    private val sessions = ConcurrentHashMap<String, String>()   // session id -> device token

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val token = sessions.remove(request.requestUrl?.pathSegments?.lastOrNull() ?: "")
                return if (token == null || request.getHeader("X-Device-Token") != token) MockResponse().setResponseCode(401)
                else MockResponse().withWebSocketUpgrade(Session())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() = server.shutdown()

    /** A new session for a known, paid device (Backend checks both); its WebSocket address. */
    fun open(token: String): String {
        val id = UUID.randomUUID().toString()
        sessions[id] = token
        return "ws://127.0.0.1:${server.port}/realtime/$id"
    }

    private inner class Session : WebSocketListener() {
        private var calls = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            val e = JSONObject(text)
            when (e.optString("type")) {
                "start" -> e.optString("first_user_text").let {
                    if (it.isBlank()) say(webSocket, "Hola, soy el servidor de prueba. ¿En qué te ayudo?") else heard(webSocket, it)
                }
                "audio" -> takeTranscript()?.let {
                    webSocket.send(ev("user_speaking").toString())
                    webSocket.send(ev("user_text").put("text", it).toString())
                    heard(webSocket, it)
                }
                "tool_result" -> say(webSocket, e.optString("output"))
                "goodbye" -> say(webSocket, "Hasta pronto.")
            }
        }

        private fun heard(ws: WebSocket, said: String) {
            val tool = tool(plain(said))
            if (tool == null) say(ws, "Me has dicho: «${said.trim().take(200)}». Soy el servidor de prueba.")
            else ws.send(ev("tool_call").put("call_id", "call_${++calls}").put("name", tool.first).put("args", tool.second).toString())
        }

        /** The "model": plain keywords to the kiosk's tool calls. */
        private fun tool(t: String): Pair<String, JSONObject>? {
            val a = JSONObject()
            val call = Regex("\\bllam(a|ar|ame) a (.+)").find(t)
            val took = Regex("\\b(tomado|tome) (.*)").find(t)
            val measure = Regex("\\b(tension|glucosa|peso)\\D*(\\d+(?:[.,]\\d+)?)(?:\\D+(\\d+))?").find(t)
            val section = Regex("\\b(abre|abrir|ensena|ensename|ver) .*\\b(fotos|medicinas|citas|whatsapp|familia)\\b").find(t)
            return when {
                "pedir ayuda" in t || "socorro" in t -> "pedir_ayuda" to a
                call != null -> "llamar_familiar" to a.put("quien", call.groupValues[2])
                took != null -> "anotar_toma" to a.put("medicamento", took.groupValues[2])
                measure != null -> "anotar_medida" to a.put("tipo", measure.groupValues[1])
                    .put("valor1", measure.groupValues[2].replace(',', '.').toDouble())
                    .apply { measure.groupValues[3].toDoubleOrNull()?.let { put("valor2", it) } }
                section != null -> "abrir_seccion" to a.put("seccion", section.groupValues[2].replace("medicinas", "medicamentos"))
                Regex("\\b(adios|terminar)\\b").containsMatchIn(t) -> "terminar_conversacion" to a
                else -> null
            }
        }

        /** One answer: its text, 0.3 s of tone as its audio, and its end. */
        private fun say(ws: WebSocket, text: String) {
            ws.send(ev("assistant_text").put("text", text).put("done", true).toString())
            ws.send(ev("assistant_audio").put("data", Base64.getEncoder().encodeToString(TONE)).toString())
            ws.send(ev("assistant_done").toString())
        }

        private fun ev(type: String) = JSONObject().put("type", type)
    }

    private companion object {
        val TONE: ByteArray = pcm16(660)
    }
}
