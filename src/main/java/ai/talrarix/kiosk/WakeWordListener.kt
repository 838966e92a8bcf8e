/*
 * Detects a wake phrase and emergency phrases offline with a Vosk model, and can also run free
 * dictation on that same model. prepare must succeed first: it downloads and unpacks the model on
 * a background thread, then publishes it on the main thread. Until then, start and dictate return
 * early. Only one SpeechService is held in service at a time, so start, dictate and stop hand the
 * microphone over through that single field. Accepted phrases reach the caller through the
 * main-thread handler.
 */
package ai.talrarix.kiosk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * Escucha EN LOCAL, con Vosk y sin conexión, el wake word ("hola/oye asistente")
 * y las frases de emergencia ("socorro", "auxilio", "me he caído").
 *
 *  - El modelo se descarga una sola vez a `filesDir` y se carga en segundo plano.
 *  - Funciona con gramática cerrada: solo reconoce las frases de [GRAMMAR].
 */
class WakeWordListener(private val context: Context) {

    /**
     * Callbacks to the caller and the write of model from the worker thread are posted through
     * this handler to the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One worker thread runs the download and the model load off the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()

    private var model: Model? = null
    private var service: SpeechService? = null
    /** The recognizer the current service feeds; stop closes it, which frees its native memory. */
    private var recognizer: Recognizer? = null
    /**
     * Set before the background job starts and cleared on the main thread on success or failure,
     * so repeated prepare calls during loading do nothing and a failed prepare can be retried.
     */
    @Volatile private var preparing = false
    // Cuenta si el micro está ocupado PARA DICTAR (no solo escuchando).
    @Volatile private var dictating = false

    val isReady: Boolean get() = model != null
    /**
     * Also true during dictation, because dictate stores its service in the same field.
     */
    val isListening: Boolean get() = service != null
    val isDictating: Boolean get() = dictating

    private val modelDir: File get() = File(context.filesDir, "vosk-es")
    /**
     * Written only after every zip entry is extracted; while it is absent, prepare wipes the
     * folder and downloads again, so a half-extracted model is never loaded.
     */
    private val doneMarker: File get() = File(modelDir, ".listo")

    /** Descarga y carga el modelo si hace falta. `onReady` se llama ya en el hilo principal. */
    fun prepare(onReady: () -> Unit) {
        if (model != null || preparing) return
        preparing = true
        io.execute {
            try {
                if (!doneMarker.exists()) download()
                // The archive may unpack into a top folder; the first subdirectory holding an am
                // entry is used as the model root, otherwise modelDir itself.
                val dir = modelDir.listFiles()?.firstOrNull { it.isDirectory && File(it, "am").exists() }
                    ?: modelDir
                val loaded = Model(dir.absolutePath)
                main.post { model = loaded; preparing = false; onReady() }
            } catch (e: Exception) {
                Log.w("WakeWord", "No se pudo preparar Vosk: ${e.message}")
                main.post { preparing = false }
            }
        }
    }

    private fun download() {
        // Clears leftovers from an earlier incomplete extraction before unpacking.
        modelDir.deleteRecursively()
        modelDir.mkdirs()
        val conn = (URL(MODEL_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
        }
        try {
            ZipInputStream(conn.inputStream.buffered()).use { zip ->
                var entry = zip.nextEntry
                val base = modelDir.canonicalPath
                while (entry != null) {
                    // Protección contra zip-slip: toda ruta debe quedar dentro de modelDir.
                    val target = File(modelDir, entry.name)
                    val path = target.canonicalPath
                    // Comparing against base plus the separator also rejects a sibling such as
                    // vosk-es2 that merely shares the prefix.
                    if (path != base && !path.startsWith(base + File.separator)) {
                        throw SecurityException("Ruta no válida en el zip")
                    }
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        // The zip stream reports end of data at the end of the current entry, so
                        // each file receives only its own bytes.
                        FileOutputStream(target).use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
            doneMarker.writeText("ok")
        } finally {
            conn.disconnect()
        }
    }

    /** Empieza a escuchar en bucle. `onPhrase` recibe lo reconocido (en el hilo principal). */
    fun start(onPhrase: (String) -> Unit) {
        // Does nothing before the model is loaded or while a listening or dictating service is
        // already held.
        val m = model ?: return
        if (service != null) return
        try {
            val grammar = JSONArray(GRAMMAR).toString()
            // setWords(true) makes each result carry a per-word result array with conf values;
            // deliver needs these, since without them minConf is 0 and nothing fires.
            val recognizer = Recognizer(m, SAMPLE_RATE, grammar).apply { setWords(true) }.also { this.recognizer = it }
            // The field is set before listening begins, so stop can still reach the service if
            // startListening throws.
            SpeechService(recognizer, SAMPLE_RATE).also { service = it }.startListening(object : RecognitionListener {
                override fun onResult(hypothesis: String) = deliver(hypothesis, onPhrase)
                override fun onFinalResult(hypothesis: String) = deliver(hypothesis, onPhrase)
                override fun onPartialResult(hypothesis: String) { /* se ignora */ }
                // An error tears the service down on the main thread; listening is not restarted
                // here.
                override fun onError(exception: Exception) { main.post { stop() } }
                override fun onTimeout() { }
            })
        } catch (e: Exception) {
            service = null
        }
    }

    /**
     * Interpreta el resultado. El wake word exige que la frase acabe en
     * "hola asistente" u "oye asistente" con confianza suficiente; "asistente"
     * solo no dispara nada.
     *
     * Las palabras de emergencia bastan solas, pero exigen una confianza más alta.
     */
    private fun deliver(json: String?, onPhrase: (String) -> Unit) {
        val obj = try { JSONObject(json ?: "{}") } catch (e: Exception) { return }
        val text = obj.optString("text").trim()
        if (text.isBlank()) return

        // Confianza mínima de la frase (la de la palabra peor oída); 0 si no hay datos.
        val arr = obj.optJSONArray("result")
        // With no result array the range is empty and minConf is 0.0, below both thresholds.
        // Example: word confs 0.97 and 0.88 give 0.88, which is enough for a wake phrase but not
        // for an emergency.
        val minConf = (0 until (arr?.length() ?: 0))
            .map { arr!!.getJSONObject(it).optDouble("conf", 0.0) }
            .minOrNull() ?: 0.0

        val words = text.split(" ")
        // Example: "vale oye asistente" ends in "oye asistente" and qualifies; "asistente" alone
        // has one word and does not.
        val endsWithWakePhrase = words.size >= 2 &&
            words.takeLast(2)[0] in setOf("hola", "oye") &&
            words.takeLast(2)[1] == "asistente"
        val confiable = minConf >= WAKE_MIN_CONF
        val wake = endsWithWakePhrase && confiable
        // A leading hola or oye is dropped only for the emergency match, so "oye socorro" matches
        // socorro; the caller still receives the full text.
        val p = if (words.firstOrNull() in setOf("hola", "oye"))
            words.drop(1).joinToString(" ") else text
        // startsWith also accepts longer phrases that begin with an emergency entry.
        val emergencia = EMERGENCY.any { p.startsWith(it) } && minConf >= EMERGENCY_MIN_CONF

        // Solo se avisa al hilo principal si hay wake word o emergencia.
        if (wake || emergencia) main.post { onPhrase(text) }
    }

    /**
     * Dicta con el MISMO modelo ya cargado: suelta el reconocedor de fondo y
     * arranca otro reconocedor sin gramática sobre el mismo motor.
     *
     * `onPartial` recibe el texto parcial mientras la persona habla.
     * `onDone` recibe la transcripción final, o null si algo falla.
     */
    fun dictate(
        maxMs: Long,
        onPartial: (String) -> Unit,
        onDone: (String?) -> Unit,
    ) {
        // Without a loaded model, onDone is called at once with null.
        val m = model ?: run { onDone(null); return }
        stop()                                  // suelta el reconocedor de fondo
        var finished = false
        var lastText = ""
        var mine: SpeechService? = null
        // Termina una sola vez y solo si el servicio activo sigue siendo el de este dictado.
        fun finish(text: String?) {
            // stop inside finish clears service, so later callbacks from this service fail the
            // identity check. mine is still null only when construction threw, which lets the
            // catch block report the failure.
            if (finished || (mine != null && service !== mine)) return
            finished = true
            stop()
            onDone(text)
        }
        try {
            val service = SpeechService(Recognizer(m, SAMPLE_RATE).also { recognizer = it }, SAMPLE_RATE)
            this.service = service
            mine = service
            // stop clears this flag, so isDictating drops as soon as this dictation ends or
            // another call replaces the service.
            dictating = true
            service.startListening(object : RecognitionListener {
                override fun onPartialResult(hypothesis: String) {
                    val text = textOf(hypothesis, "partial")
                    // Identical repeated partials are skipped, so onPartial fires only when the
                    // text changes.
                    if (text.isNotBlank() && text != lastText) {
                        lastText = text
                        onPartial(text)
                    }
                }
                override fun onResult(hypothesis: String) {
                    // A blank result returns from onResult without finishing, so silence before
                    // speech does not end dictation early.
                    val text = textOf(hypothesis, "text").ifBlank { return }
                    finish(text)
                }
                override fun onFinalResult(hypothesis: String) {
                    // An empty final hypothesis falls back to the last partial text.
                    finish(textOf(hypothesis, "text").ifBlank { lastText })
                }
                override fun onError(e: Exception) { finish(null) }
                // The timeout is the maxMs value passed to startListening; when it is reached, the
                // last partial text is delivered, possibly blank.
                override fun onTimeout() { finish(lastText) }
            }, maxMs.toInt())
        } catch (e: Exception) {
            finish(null)
        }
    }

    /**
     * Null or unparseable JSON yields an empty string, so callers only need to test for blank
     * text.
     */
    private fun textOf(json: String?, key: String): String =
        try { JSONObject(json ?: "{}").optString(key).trim() } catch (e: Exception) { "" }

    fun stop() {
        dictating = false
        // service is cleared before stopping, so isListening turns false at once and a second stop
        // finds nothing; exceptions from stop or shutdown are swallowed. The recognizer it fed is
        // closed after it.
        service?.let { s ->
            service = null
            try { s.stop(); s.shutdown() } catch (e: Exception) { }
        }
        recognizer?.close()
        recognizer = null
    }

    companion object {
        // Modelo pequeño de Vosk en español.
        private const val MODEL_URL =
            "https://alphacephei.com/vosk/models/vosk-model-small-es-0.42.zip"

        /**
         * The same rate is used for the recognizer and for audio capture.
         */
        private const val SAMPLE_RATE = 16000.0f
        // Umbral de confianza del WAKE WORD.
        private const val WAKE_MIN_CONF = 0.85
        // Las palabras de emergencia son una SÚPLICA: ese umbral es más alto.
        private const val EMERGENCY_MIN_CONF = 0.90

        private val EMERGENCY = listOf(
            "socorro", "auxilio", "necesito ayuda", "ayuda por favor", "me he caído",
        )

        /**
         * Palabras de relleno para la gramática cerrada: dan al reconocedor
         * algo a lo que asignar el habla corriente en lugar de forzarla a
         * parecerse al wake word o a una emergencia.
         */
        private val DISTRACTORS = listOf(
            "hola", "oye", "sí", "no", "vale", "bueno", "gracias", "pues", "mira",
            "vamos", "ahora", "hoy", "mañana", "casa", "gente", "presidente",
            "siguiente", "asiento", "existe", "insiste", "socio", "corro", "ahorro",
            "auxiliar", "ayuda", "ayer", "caído", "cae", "tele", "noticias", "tiempo",
            "comida", "agua",
            "que", "de", "la", "el", "y", "en", "a", "los",
            "las", "es", "por", "favor", "con", "para", "un", "una", "me", "te", "se",
        )
        /**
         * The closed grammar combines wake phrases, emergencies and distractors; [unk] gives the
         * recognizer an unknown token for out-of-grammar speech instead of forcing the nearest
         * listed phrase.
         */
        private val GRAMMAR = listOf(
            "hola asistente", "oye asistente", "asistente",
        ) + EMERGENCY + DISTRACTORS + listOf("[unk]")
    }
}
