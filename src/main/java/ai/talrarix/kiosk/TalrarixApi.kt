/*
 * Wraps every HTTP call the kiosk makes to its backend, using HttpURLConnection and org.json. Most
 * calls go through run, which executes a block on one shared single-thread executor and posts the
 * Result back to the main looper. That block usually calls request, which sends JSON with the
 * device token and time zone headers and returns the status code with a parsed body. Methods
 * ending in Sync do the same I/O on the caller's thread and return null on any failure, and
 * fire-and-forget methods queue work and drop errors. askStream runs on its own thread and emits
 * sentences as the answer streams in, and a 402 on a token call marks the subscription expired in
 * KioskConfig.
 */
package ai.talrarix.kiosk

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Cliente del backend para el kiosko.
 *
 * Las llamadas corren en un hilo propio (executor) y los callbacks vuelven en
 * el hilo principal.
 *
 * El token del dispositivo viaja en la cabecera X-Device-Token.
 */
object TalrarixApi {

    /**
     * Every endpoint builds its URL by plain concatenation with this root, so each path must start
     * with a slash.
     */
    val BASE_URL: String = System.getProperty("talrarix.api", "https://api.kioskcloud.example")

    /**
     * The default connect and read timeout is ten seconds; request uses it unless a caller passes
     * timeoutMs.
     */
    private const val TIMEOUT_MS = 10_000

    /**
     * One worker thread is shared by run and the fire-and-forget calls, so these requests run one
     * at a time in submission order. A long upload or photo read delays everything queued after
     * it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Callbacks from run, askStream and checkin are posted to this main-looper handler, so
     * callback code runs on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * This is the outcome handed to callbacks. Error carries text for display: either a localized
     * resource string or a short "error N" that holds the HTTP status.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Error(val message: String) : Result<Nothing>()
        /** 401: el dispositivo ya no está vinculado. */
        object Unlinked : Result<Nothing>()
    }

    /**
     * This is the result of redeeming a code: the device token to store plus the patient name,
     * which is empty when the backend omits it.
     */
    data class Pairing(val token: String, val patientName: String)

    /** Pedido de vinculación iniciado desde este teléfono (flujo inverso). */
    data class PairRequest(val secret: String, val code: String, val link: String)

    /** Estado del pedido de vinculación. */
    data class PairStatus(val status: String, val token: String = "", val patientName: String = "")

    /**
     * Inicia un pedido de vinculación. Devuelve un secreto de sondeo y un
     * código/enlace (QR) que el familiar escanea. Público.
     */
    fun pairRequest(deviceName: String, callback: (Result<PairRequest>) -> Unit) {
        run(callback) {
            // elder_consent is true only once KioskConfig holds a positive elderConsentAt, so the
            // backend learns whether consent was recorded before pairing.
            val body = JSONObject().put("device_name", deviceName)
                .put("elder_consent", KioskConfig(KioskApp.instance).elderConsentAt > 0L)
            // A null token omits X-Device-Token, because the device has no token at this stage.
            val (code, json) = request("POST", "/api/devices/pair-requests", body, null)
            when (code) {
                // getString throws JSONException when a field is missing, and run turns that into
                // an Error with the exception message instead of a partial PairRequest.
                200 -> Result.Ok(
                    PairRequest(
                        secret = json.getString("request_secret"),
                        code = json.getString("code"),
                        link = json.getString("link")
                    )
                )
                // A 429 means the backend is rate limiting. Any other status is formatted into the
                // QR error string.
                429 -> Result.Error(KioskApp.instance.getString(R.string.kc_err_too_many))
                else -> Result.Error(
                    KioskApp.instance.getString(R.string.kc_err_qr, code)
                )
            }
        }
    }

    /** Consulta el estado del pedido (público, autenticado por el secreto). */
    fun pairStatus(secret: String, callback: (Result<PairStatus>) -> Unit) {
        // The connection is built by hand here, because request cannot add the X-Pair-Secret
        // header. It sends no device token and no X-Timezone.
        run(callback) {
            // GET con el secreto en cabecera.
            val conn = (URL("$BASE_URL/api/devices/pair-requests/status").openConnection()
                as java.net.HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Pair-Secret", secret)
            }
            try {
                val code = conn.responseCode
                // Non-2xx responses read the error stream, which may be null. The text is then
                // null and parsing falls back to an empty object.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                val json = try { JSONObject(text ?: "") } catch (_: Exception) { JSONObject() }
                // Only exactly 200 succeeds. Fields then default to empty strings, so a status
                // without device_token yields an empty token and callers must check status first.
                if (code != 200) return@run Result.Error("error $code")
                Result.Ok(
                    PairStatus(
                        status = json.optString("status"),
                        token = json.optString("device_token"),
                        patientName = json.optString("patient_name")
                    )
                )
            } finally {
                // This runs on every path, including the early return from the block.
                conn.disconnect()
            }
        }
    }

    /** Crea un paciente de demostración y devuelve su token. Público. */
    fun demoDevice(callback: (Result<String>) -> Unit) {
        run(callback) {
            // The body is an empty object, so request still sends a JSON POST with Content-Type
            // set.
            val (code, json) = request("POST", "/api/public/demo/device", JSONObject(), null)
            val token = json.optString("token")
            // Success needs both a 200 and a non-blank token, so a 200 without a token becomes
            // "error 200".
            if (code == 200 && token.isNotBlank()) Result.Ok(json.getString("token"))
            else Result.Error("error $code")
        }
    }

    /** Canjea el código de vinculación. Público: sin token de dispositivo. */
    fun pair(code: String, deviceName: String, callback: (Result<Pairing>) -> Unit) {
        run(callback) {
            // El consentimiento del mayor viaja junto con la vinculación.
            val body = JSONObject().put("code", code).put("device_name", deviceName)
                .put("elder_consent", KioskConfig(KioskApp.instance).elderConsentAt > 0L)
            // No device token is sent, since the device has none until this call succeeds.
            val (status, json) = request("POST", "/api/devices/pair", body, null)
            when (status) {
                200 -> Result.Ok(
                    Pairing(
                        token = json.getString("device_token"),
                        patientName = json.optString("patient_name")
                    )
                )
                // A 400 maps to the bad-code message, a 429 to the rate-limit message, and
                // anything else to the link error formatted with the status.
                400 -> Result.Error(KioskApp.instance.getString(R.string.kc_err_bad_code))
                429 -> Result.Error(KioskApp.instance.getString(R.string.kc_err_too_many))
                else -> Result.Error(
                    KioskApp.instance.getString(R.string.kc_err_link, status)
                )
            }
        }
    }

    /** Texto del micrófono → intención + frase en voz alta. */
    fun voice(token: String, text: String, lang: String, callback: (Result<VoiceReply>) -> Unit) =
        run(callback) {
            // Demo sin token: se responde en local con DemoData.
            if (DemoData.enabled && token.isBlank()) {
                // Demo mode answers locally only when there is also no token, so a linked device
                // in demo mode still calls the backend.
                return@run Result.Ok(DemoData.voice(text))
            }
            val (code, json) = request(
                "POST", "/api/device/voice",
                JSONObject().put("text", text).put("lang", lang), token
            )
            when (code) {
                200 -> Result.Ok(
                    VoiceReply(intent = json.optString("intent"), speech = json.optString("speech"))
                )
                // A 401 means the token is no longer accepted, so callers get Unlinked instead of
                // an error text.
                401 -> Result.Unlinked
                else -> Result.Error("error $code")
            }
        }

    /** Crea una cita; el callback recibe true si el backend la aceptó. */
    fun addAppointment(token: String, body: JSONObject, callback: (Boolean) -> Unit) =
        run({ callback(it is Result.Ok) }) {
            // The response body is ignored. Any status other than 200, including 401, reaches the
            // callback as false.
            val (code, _) = request("POST", "/api/device/appointments", body, token)
            if (code == 200) Result.Ok(true) else Result.Error("error $code")
        }

    /** Borra una cita por id (200/204 cuentan como éxito). */
    fun deleteAppointment(token: String, id: String, callback: (Boolean) -> Unit) =
        run({ callback(it is Result.Ok) }) {
            // The id is URL-encoded so it stays inside one path segment; for example, "a b/c"
            // becomes "a+b%2Fc".
            val (code, _) = request(
                "DELETE", "/api/device/appointments/" + java.net.URLEncoder.encode(id, "UTF-8"),
                null, token
            )
            // A 204 has no body, so request parses an empty object, which is ignored here.
            if (code == 200 || code == 204) Result.Ok(true) else Result.Error("error $code")
        }

    /**
     * Envía la foto de una cita para que el backend la lea. Devuelve el JSON
     * de la respuesta, o null si falla.
     */
    fun readAppointmentPhoto(token: String, imageB64: String, callback: (JSONObject?) -> Unit) =
        run({ callback((it as? Result.Ok)?.value) }) {
            // The timeout is raised to 90 seconds for the image read, and the shared executor
            // holds every other queued call for that long.
            val (code, json) = request(
                "POST", "/api/device/appointments/read-photo",
                JSONObject().put("image", imageB64), token, timeoutMs = 90000
            )
            // The raw response object is handed back as is. Every failure, including 401 and
            // offline, reaches the callback as null.
            if (code == 200) Result.Ok(json) else Result.Error("error $code")
        }

    /** URL de emergencia del dispositivo; solo se acepta si empieza por http. */
    fun emergencyUrl(token: String, callback: (Result<String>) -> Unit) = run(callback) {
        // This reads the device profile and keeps only emergency_url.
        val (code, json) = request("GET", "/api/device/me", null, token)
        when (code) {
            200 -> {
                val u = json.optString("emergency_url")
                // startsWith("http") accepts both http and https URLs. An empty or other value
                // becomes the "sin enlace" error.
                if (u.startsWith("http")) Result.Ok(u) else Result.Error("sin enlace")
            }
            401 -> Result.Unlinked
            else -> Result.Error("error $code")
        }
    }

    /** Código de inicio de sesión para el panel. */
    fun loginCode(token: String, callback: (Result<String>) -> Unit) = run(callback) {
        // The timeout is a short three seconds. With a null body, request sends a POST without
        // doOutput.
        val (code, json) = request("POST", "/api/device/login-code", null, token, timeoutMs = 3000)
        when (code) {
            200 -> {
                val c = json.optString("code")
                // A 200 with a blank code still fails, so callers never get an empty code inside
                // Ok.
                if (c.isNotBlank()) Result.Ok(c) else Result.Error("sin código")
            }
            401 -> Result.Unlinked
            else -> Result.Error("error $code")
        }
    }

    /** El asistente contesta una pregunta; history son pares (rol, contenido). */
    fun ask(
        token: String,
        text: String,
        lang: String,
        history: List<Pair<String, String>>,
        callback: (Result<String>) -> Unit
    ) = run(callback) {
        // History becomes an array of role/content objects in list order. An empty list sends an
        // empty array.
        val hist = org.json.JSONArray()
        for ((role, txt) in history) {
            hist.put(JSONObject().put("role", role).put("content", txt))
        }
        val body = JSONObject().put("text", text).put("lang", lang).put("history", hist)
        // The 25-second timeout is also time during which the shared executor is blocked for other
        // calls.
        val (code, json) = request("POST", "/api/device/ask", body, token, timeoutMs = 25_000)
        when (code) {
            200 -> {
                val speech = json.optString("speech")
                // optString gives "" when speech is missing, so an absent answer is reported as
                // "sin respuesta".
                if (speech.isNotBlank()) Result.Ok(speech) else Result.Error("sin respuesta")
            }
            401 -> Result.Unlinked
            else -> Result.Error("error $code")
        }
    }

    /**
     * Pregunta con respuesta en streaming por /api/device/ask-stream.
     * onSentence llega en el HILO PRINCIPAL con cada frase; onDone también,
     * con el resultado completo (o error / "sin respuesta").
     */
    fun askStream(
        token: String,
        text: String,
        lang: String,
        history: List<Pair<String, String>>,
        onSentence: (String) -> Unit,
        onDone: (Result<String>) -> Unit
    ) {
        // Hilo dedicado: la lectura puede bloquear hasta 25 s y no debe ocupar
        // el executor compartido.
        Thread {
            // Every Exception, even one thrown before the request is sent, ends up in result, so
            // onDone is posted once either way.
            val result: Result<String> = try {
                val hist = org.json.JSONArray()
                for ((role, txt) in history) {
                    hist.put(JSONObject().put("role", role).put("content", txt))
                }
                val body = JSONObject().put("text", text).put("lang", lang).put("history", hist)
                // The connection is opened by hand because the body must be read piece by piece,
                // while request reads it whole with readText.
                val conn = URL("$BASE_URL/api/device/ask-stream").openConnection()
                    as java.net.HttpURLConnection
                try {
                    conn.apply {
                        requestMethod = "POST"
                        connectTimeout = TIMEOUT_MS
                        readTimeout = 25_000
                        setRequestProperty("X-Device-Token", token)
                        // This sends the same X-Timezone that request sends, but no Accept header.
                        setRequestProperty("X-Timezone", TimeZone.getDefault().id)
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        doOutput = true
                        // Writing the body starts the request. The status is read only after this.
                        outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                    // Only a 200 is streamed. Other codes skip the body, and the error text is
                    // just the bare status number.
                    when (val code = conn.responseCode) {
                        200 -> {
                            // Acumula la respuesta completa y va cortando frases en
                            // [.!?…] seguido de espacio, a partir de MIN_SENTENCE
                            // caracteres; el resto final sale también por onSentence.
                            val full = StringBuilder()
                            // pending holds text not yet emitted, while full keeps everything for
                            // the final Result.
                            val pending = StringBuilder()
                            // Each read returns up to 256 characters, so a sentence boundary can
                            // fall anywhere relative to a read.
                            val buf = CharArray(256)
                            conn.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
                                while (true) {
                                    val n = r.read(buf)
                                    if (n < 0) break
                                    full.appendRange(buf, 0, n)
                                    pending.appendRange(buf, 0, n)
                                    // This picks the last boundary whose end offset is at least
                                    // MIN_SENTENCE. For pending "Hola. Hoy es un buen día. Vamos",
                                    // the boundary after "Hola." ends at 5 and is skipped. The one
                                    // after "día." ends at 25, so "Hola. Hoy es un buen día." is
                                    // emitted and " Vamos" stays pending. A mark at the very end
                                    // of pending waits for the next read, since the lookahead
                                    // needs whitespace.
                                    val end = SENTENCE_END.findAll(pending)
                                        .map { it.range.last + 1 }
                                        .lastOrNull { it >= MIN_SENTENCE }
                                    if (end != null) {
                                        val chunk = pending.substring(0, end).trim()
                                        // Only the emitted prefix is removed; leading whitespace
                                        // left behind is trimmed from the next chunk.
                                        pending.delete(0, end)
                                        // Posts queue on the main looper in read order, so
                                        // sentences arrive in order and before onDone.
                                        if (chunk.isNotEmpty()) main.post { onSentence(chunk) }
                                    }
                                }
                                // After the stream ends, any remaining text is sent as a last
                                // sentence, even if it is shorter than MIN_SENTENCE or lacks final
                                // punctuation.
                                pending.toString().trim().takeIf { it.isNotEmpty() }
                                    ?.let { main.post { onSentence(it) } }
                            }
                            val speech = full.toString().trim()
                            // The Result holds the whole trimmed text, which matches the emitted
                            // sentences joined, up to whitespace.
                            if (speech.isNotEmpty()) Result.Ok(speech) else Result.Error("sin respuesta")
                        }
                        401 -> Result.Unlinked
                        else -> Result.Error(code.toString())
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (_: java.io.IOException) {
                // IOException covers connection failures and read timeouts and gets the offline
                // message, as in run.
                Result.Error(KioskApp.instance.getString(R.string.kc_err_offline))
            } catch (e: Exception) {
                Result.Error(e.message ?: KioskApp.instance.getString(R.string.kc_err_unexpected))
            }
            // This is posted after every onSentence post, so the main thread sees the final result
            // last.
            main.post { onDone(result) }
        }.start()
    }

    /** Síntesis de voz en el backend: devuelve el audio en bytes. */
    fun speech(token: String, text: String, lang: String, callback: (Result<ByteArray>) -> Unit) =
        run(callback) {
            // The connection is handled by hand because the reply is binary audio, and request
            // would try to parse it as JSON.
            val conn = URL("$BASE_URL/api/device/tts").openConnection() as java.net.HttpURLConnection
            try {
                conn.apply {
                    requestMethod = "POST"
                    // These fixed 15-second timeouts do not depend on TIMEOUT_MS.
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("X-Device-Token", token)
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    outputStream.use { os ->
                        os.write(JSONObject().put("text", text).put("lang", lang)
                            .toString().toByteArray(Charsets.UTF_8))
                    }
                }
                when (conn.responseCode) {
                    // The whole audio body is buffered in memory before the callback receives it.
                    200 -> Result.Ok(conn.inputStream.use { it.readBytes() })
                    401 -> Result.Unlinked
                    else -> Result.Error("error ${conn.responseCode}")
                }
            } finally {
                conn.disconnect()
            }
        }

    /** Sube las páginas de un documento escaneado. Timeout largo. */
    fun uploadDocument(token: String, pages: List<String>, lang: String,
                       callback: (Result<Int>) -> Unit) = run(callback) {
        // Pages are sent as a JSON array of strings in list order.
        val body = JSONObject()
            .put("pages", org.json.JSONArray(pages))
            .put("lang", lang)
        // The 150-second timeout for the upload occupies the shared executor for that long.
        val (code, json) = request("POST", "/api/device/documents", body, token, timeoutMs = 150_000)
        // Failures other than 401 show the backend's detail text when present, otherwise "error
        // N".
        when (code) {
            // The server's page count wins. If it omits pages, the number sent is reported, so
            // sending 3 pages gives Ok(3).
            200 -> Result.Ok(json.optInt("pages", pages.size))
            401 -> Result.Unlinked
            else -> Result.Error(json.optString("detail").ifBlank { "error $code" })
        }
    }

    /** Contactos de familia; sin nombre se usa la relación. */
    fun family(token: String, callback: (Result<List<Contact>>) -> Unit) = run(callback) {
        // The connection is opened directly because the response is a JSON array, and request only
        // parses a JSONObject.
        val conn = (URL("$BASE_URL/api/device/family").openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("X-Device-Token", token)
        }
        try {
            when (conn.responseCode) {
                200 -> {
                    val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    // A malformed body throws JSONException, which run turns into an Error.
                    val arr = org.json.JSONArray(text)
                    val out = (0 until arr.length()).map {
                        val o = arr.getJSONObject(it)
                        // A blank or null name falls back to the relationship text.
                        val nm = (if (o.isNull("name")) "" else o.optString("name"))
                            .ifBlank { o.optString("relationship") }
                        // Arguments go to Contact in the order name, phone, id, relationship. A
                        // relationship given as the literal text "null" becomes empty.
                        Contact(nm, o.optString("phone"), o.optString("id"),
                            o.optString("relationship").let { r -> if (r == "null") "" else r })
                    }
                    Result.Ok(out)
                }
                401 -> Result.Unlinked
                else -> Result.Error("error ${conn.responseCode}")
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Álbum de fotos de la familia (metadatos). Las imágenes se traen con photoBytes. */
    data class Photo(val id: Int, val caption: String, val from: String)

    /**
     * This follows the same pattern as family: the body is a JSON array, so the connection is
     * opened directly.
     */
    fun photos(token: String, callback: (Result<List<Photo>>) -> Unit) = run(callback) {
        val conn = (URL("$BASE_URL/api/device/photos").openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
            setRequestProperty("X-Device-Token", token)
        }
        try {
            when (conn.responseCode) {
                200 -> {
                    val arr = org.json.JSONArray(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                    Result.Ok((0 until arr.length()).map {
                        val o = arr.getJSONObject(it)
                        // Missing fields default to id 0 and empty strings.
                        Photo(o.optInt("id"), o.optString("caption"), o.optString("from"))
                    })
                }
                401 -> Result.Unlinked
                else -> Result.Error("error ${conn.responseCode}")
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Bytes de una foto, o null si no está o falla la descarga. */
    @Throws(IOException::class)
    fun photoBytes(token: String, id: Int): ByteArray? {
        // This runs on the caller's thread and is not wrapped in run, so it must be called off the
        // main thread.
        val conn = (URL("$BASE_URL/api/device/photos/$id/file").openConnection()
            as java.net.HttpURLConnection).apply {
            // The read timeout is longer, 30 seconds, for image data.
            connectTimeout = TIMEOUT_MS; readTimeout = 30_000
            setRequestProperty("X-Device-Token", token)
        }
        return try {
            // A non-200 or any exception returns null, and disconnect runs in both cases.
            if (conn.responseCode == 200) conn.inputStream.use { it.readBytes() } else null
        } catch (_: Exception) { null } finally { conn.disconnect() }
    }

    /** Llamada de familia. */
    data class FamilyCall(val id: Int, val status: String, val from: String,
                          val roomUrl: String?)

    /** Parsea el objeto de llamada de la API (null si no hay). */
    private fun callOf(o: JSONObject?): FamilyCall? {
        /**
         * A missing object or an id of 0 or below means no call. A missing id also lands here,
         * because optInt defaults to 0.
         */
        if (o == null || o.optInt("id") <= 0) return null
        return FamilyCall(
            id = o.optInt("id"),
            status = o.optString("status"),
            from = o.optString("from"),
            roomUrl = o.optString("room_url").takeIf { it.startsWith("https://") }
        )
    }

    /** Llamada entrante pendiente (síncrono). */
    fun incomingCallSync(token: String): FamilyCall? = try {
        // The Sync calls do network I/O on the caller's thread. Every exception yields null, just
        // like a non-200.
        val (code, json) = request("GET", "/api/device/calls/incoming", null, token, timeoutMs = 8_000)
        // The call object is nested under "call", and a missing value gives null.
        if (code == 200) callOf(json.optJSONObject("call")) else null
    } catch (_: Exception) { null }

    /** Estado de una llamada (síncrono). */
    fun callStatusSync(token: String, id: Int): FamilyCall? = try {
        val (code, json) = request("GET", "/api/device/calls/$id", null, token, timeoutMs = 8_000)
        // Unlike incomingCallSync, the call object here is the whole body.
        if (code == 200) callOf(json) else null
    } catch (_: Exception) { null }

    /**
     * This returns the updated call after answering, or null on any non-200 or error.
     */
    fun answerCallSync(token: String, id: Int): FamilyCall? = try {
        val (code, json) = request("POST", "/api/device/calls/$id/answer", null, token)
        if (code == 200) callOf(json) else null
    } catch (_: Exception) { null }

    /**
     * The outcome is discarded and errors are swallowed, so hanging up never throws.
     */
    fun endCallSync(token: String, id: Int) {
        try { request("POST", "/api/device/calls/$id/end", null, token) } catch (_: Exception) {}
    }

    /** Inicia una llamada con un familiar (síncrono). */
    fun callFamilySync(token: String, caregiverId: String): FamilyCall? = try {
        // A 20-second timeout applies. Any status other than 200 gives null.
        val (code, json) = request(
            "POST", "/api/device/calls",
            JSONObject().put("caregiver_id", caregiverId), token, timeoutMs = 20_000
        )
        if (code == 200) callOf(json) else null
    } catch (_: Exception) { null }

    // --- avisos SOS ---

    /**
     * Nombre de quien gestiona el último aviso (de como mucho maxAgeSeconds),
     * o "Tu familia" si no viene; null si no hay aviso gestionado o falla.
     */
    fun alertHandlerSync(token: String, maxAgeSeconds: Int): String? = try {
        // max_age goes in the query string; since maxAgeSeconds is an Int, it needs no encoding.
        val (code, json) = request(
            "GET", "/api/device/alerts/latest?max_age=$maxAgeSeconds", null, token,
            timeoutMs = 8_000
        )
        // A name comes back only when the alert object exists and handled is exactly true. A blank
        // handled_by_name gives the default label.
        if (code == 200 && json.optJSONObject("alert")?.optBoolean("handled") == true)
            json.optJSONObject("alert")!!.optString("handled_by_name").ifBlank { "Tu familia" }
        else null
    } catch (_: Exception) { null }

    /**
     * This separate single thread keeps SOS call logs from waiting behind the shared executor's
     * queue.
     */
    private val sosLogExecutor = Executors.newSingleThreadExecutor()

    /** Registra una llamada hecha tras el último aviso. Asíncrono; los fallos se ignoran. */
    fun logSosCall(token: String, name: String, result: String, maxAgeSeconds: Int, caregiverId: String = "") =
        sosLogExecutor.execute {
            try {
                // The name is cut to 60 characters, and caregiver_id is added only when it is
                // non-blank.
                val body = JSONObject()
                    .put("name", name.take(60)).put("result", result).put("max_age", maxAgeSeconds)
                if (caregiverId.isNotBlank()) body.put("caregiver_id", caregiverId)
                request("POST", "/api/device/alerts/latest/calls", body, token)
            } catch (_: Exception) { }
        }

    // --- compartir el senior con la familia ---

    /** Enlace y código para invitar a familia. */
    data class FamilyInvite(val link: String, val code: String)

    /**
     * With a null body, request sends a bodiless POST.
     */
    fun familyInvite(token: String, callback: (Result<FamilyInvite>) -> Unit) = run(callback) {
        val (code, json) = request("POST", "/api/device/family-invite", null, token)
        when (code) {
            200 -> Result.Ok(FamilyInvite(
                link = json.optString("link"),
                code = json.optString("code")))
            401 -> Result.Unlinked
            else -> Result.Error(json.optString("detail").ifBlank { "error $code" })
        }
    }

    // --- pastillero ---

    /** Plan del día; en demo sin token sale de DemoData. */
    fun today(token: String, callback: (Result<Today>) -> Unit) = run(callback) {
        // Demo data is used only when demo mode is on and no token exists; otherwise the status is
        // mapped by todayResult.
        if (DemoData.enabled && token.isBlank()) Result.Ok(DemoData.today())
        else todayResult(request("GET", "/api/device/today", null, token))
    }

    fun setTaken(token: String, medicationId: Int, dose: String?, taken: Boolean,
                 callback: (Result<Today>) -> Unit) = run(callback) {
        // In demo mode a local copy is toggled. Otherwise the backend returns the updated plan.
        if (DemoData.enabled && token.isBlank()) Result.Ok(DemoData.setTaken(medicationId, taken))
        else {
            // For example, id 7 with dose "08:00" and taken true gives a POST to
            // /api/device/medications/7/taken?dose=08%3A00. With taken false, the same path gets a
            // DELETE, and a null dose drops the query.
            val path = "/api/device/medications/$medicationId/taken" +
                if (dose == null) "" else "?dose=" + java.net.URLEncoder.encode(dose, "UTF-8")
            todayResult(request(if (taken) "POST" else "DELETE", path, null, token))
        }
    }

    /** Telemetría fire-and-forget: un fallo de red no debe estorbar a la pantalla. */
    fun activity(token: String, kind: String) {
        // Demo o sin vincular: no se envía nada.
        if (DemoData.enabled || token.isBlank()) return
        // This is queued on the shared executor without a callback, so it runs after any calls
        // already waiting.
        executor.execute {
            try {
                request("POST", "/api/device/activity", JSONObject().put("kind", kind), token)
            } catch (_: Exception) { /* telemetría: se ignora */ }
        }
    }

    /** Registro de una llamada (entrante/saliente) en el backend. Fire-and-forget. */
    fun callLog(token: String, incoming: Boolean, number: String, name: String, startedAt: Long,
                durationS: Int, answered: Boolean, blocked: Boolean) {
        // This skips sending when demo mode is on or when unlinked, while voice and today need
        // both conditions before using demo data.
        if (DemoData.enabled || token.isBlank()) return
        executor.execute {
            try {
                // direction is "in" or "out". The number is cut to 40 characters and the name to
                // 80.
                request("POST", "/api/device/call-log",
                    JSONObject().put("direction", if (incoming) "in" else "out")
                        .put("number", number.take(40)).put("name", name.take(80))
                        .put("started_at", startedAt).put("duration_s", durationS)
                        .put("answered", answered).put("blocked", blocked), token)
            } catch (_: Exception) {}
        }
    }

    /** Estado del dispositivo para el backend. Síncrono; los fallos se ignoran. */
    fun status(token: String, data: JSONObject) {
        // This runs on the caller's thread, and every failure is dropped.
        if (DemoData.enabled || token.isBlank()) return
        try { request("POST", "/api/device/status", data, token) } catch (_: Exception) {}
    }

    /** Estado de la suscripción (síncrono). null si no es 200. */
    fun subscriptionStatus(token: String): String? = try {
        val (code, json) = request("GET", "/api/device/subscription", null, token)
        // A 200 without a status field returns "".
        if (code == 200) json.optString("status") else null
    } catch (_: Exception) { null }

    /** Ajustes del dispositivo (síncrono). null si no es 200. */
    fun settingsGet(token: String): JSONObject? = try {
        val (code, json) = request("GET", "/api/device/settings", null, token)
        if (code == 200) json else null
    } catch (_: Exception) { null }

    /** Guarda los ajustes (compare-and-set). 409 ⇒ {"conflict":true,...}. */
    fun settingsPut(token: String, baseVersion: Int, data: JSONObject): JSONObject? = try {
        // The body wraps data with the base_version the caller read earlier. A 409 comes back
        // marked with conflict, any other failure is null, and callers can tell the 409 case apart
        // with optBoolean("conflict").
        val (code, json) = request("PUT", "/api/device/settings",
            JSONObject().put("base_version", baseVersion).put("data", data), token)
        when (code) {
            200 -> json
            // put returns the same object, so the server's 409 fields stay alongside conflict.
            409 -> json.put("conflict", true)
            else -> null
        }
    } catch (_: Exception) { null }

    /** Respuesta del check-in diario: true ⇒ guardada. */
    fun checkin(token: String, answer: String, callback: (Boolean) -> Unit) {
        // In demo or unlinked state, the callback runs right away on the calling thread rather
        // than through main.
        if (DemoData.enabled || token.isBlank()) { callback(true); return }
        executor.execute {
            val ok = try {
                request("POST", "/api/device/checkin",
                    JSONObject().put("answer", answer), token).first == 200
            } catch (_: Exception) { false }
            // Network failures and non-200 codes become false, and the result is always posted to
            // the main thread.
            main.post { callback(ok) }
        }
    }

    /** Modo de ubicación (síncrono). null si falla. */
    fun locationModeSync(token: String): JSONObject? = try {
        val (code, json) = request("GET", "/api/device/location/mode", null, token)
        if (code == 200) json else null
    } catch (_: Exception) { null }

    /** Envía la posición; devuelve la respuesta del backend o null si falla. */
    fun sendLocationSync(token: String, lat: Double, lng: Double, accuracy: Float, battery: Int): JSONObject? = try {
        val body = JSONObject().put("lat", lat).put("lng", lng).put("accuracy_m", accuracy)
        // A battery value outside 0..100, such as -1, is left out of the body.
        if (battery in 0..100) body.put("battery", battery)
        val (code, json) = request("POST", "/api/device/location", body, token)
        if (code == 200) json else null
    } catch (_: Exception) { null }

    /** Activa o desactiva compartir la ubicación. Fire-and-forget. */
    fun setLocationSharing(token: String, sharing: Boolean) {
        // This checks only for a token, not for demo mode.
        if (token.isBlank()) return
        executor.execute {
            // It uses the same endpoint as sendLocationSync, with only the sharing flag in the
            // body.
            try { request("POST", "/api/device/location",
                JSONObject().put("sharing", sharing), token) } catch (_: Exception) {}
        }
    }

    // --- helpers ---

    private fun todayResult(response: Pair<Int, JSONObject>): Result<Today> {
        // today and setTaken both use this, so they map statuses the same way.
        val (code, json) = response
        return when (code) {
            // Exceptions from Today.from propagate to run, which turns them into an Error.
            200 -> Result.Ok(Today.from(json))
            401 -> Result.Unlinked
            else -> Result.Error("error $code")
        }
    }

    /** Ejecuta [block] en el executor y entrega el Result en el hilo principal. */
    private fun <T> run(callback: (Result<T>) -> Unit, block: () -> Result<T>) {
        // The block runs on the shared worker, and callers see only the posted callback.
        executor.execute {
            val result = try {
                block()
            } catch (e: IOException) {
                // IOException covers DNS, connect and timeout failures and gets the offline
                // message. Other exceptions, such as JSONException from getString, show their own
                // message or the generic one.
                Result.Error(KioskApp.instance.getString(R.string.kc_err_offline))
            } catch (e: Exception) {
                Result.Error(e.message ?: KioskApp.instance.getString(R.string.kc_err_unexpected))
            }
            // The result is always posted, so each run call delivers exactly one callback.
            main.post { callback(result) }
        }
    }

    /**
     * GET/POST JSON crudo. Devuelve (código, cuerpo). El cuerpo es {} si la
     * respuesta no trae JSON (un 401 limpio del backend, por ejemplo).
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
        timeoutMs: Int = TIMEOUT_MS
    ): Pair<Int, JSONObject> {
        // path is appended as given, so query strings and encoding are the caller's job.
        val conn = URL("$BASE_URL$path").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                // A null token omits the header; pairing and demo-device calls pass null.
                if (token != null) setRequestProperty("X-Device-Token", token)
                // Zona horaria del dispositivo.
                setRequestProperty("X-Timezone", java.util.TimeZone.getDefault().id)
                // GET requests and bodiless POSTs leave doOutput off, so nothing is written.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Writing the body starts the request, and responseCode then blocks until a
                    // reply or the read timeout.
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // 402: suscripción caducada; se marca en la configuración.
            if (code == 402 && token != null) {
                KioskConfig(KioskApp.instance).subscriptionExpired = true
            }
            // errorStream may be null when the error carries no body, which leaves text null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            val json = try {
                // Respuesta vacía o que no es un objeto JSON: cuerpo {}.
                JSONObject(text ?: "")
            } catch (e: Exception) {
                // An array, HTML or empty text all yield {}.
                JSONObject()
            }
            // The caller gets the status code and body as a Pair to destructure.
            return code to json
        } finally {
            conn.disconnect()
        }
    }

    /** Intención y frase de respuesta devueltas por el backend. */
    data class VoiceReply(val intent: String, val speech: String)
    /**
     * askStream only cuts a chunk once its end reaches this many characters, so very short
     * sentences are merged with the next.
     */
    private const val MIN_SENTENCE = 25
    /**
     * A mark counts only when whitespace follows it. The lookahead leaves that whitespace out of
     * the match, so the cut falls just after the mark.
     */
    private val SENTENCE_END = Regex("[.!?…](?=\\s)")
}
