/*
 * Records one spoken phrase on a background thread, uploads it as WAV to the backend and hands the
 * text back on the main thread. listen starts a turn, record finds the noise floor, waits for
 * sustained voice and collects frames until a pause or a length cap, then wav wraps the PCM and
 * transcribe posts it. The shared turn counter ties every callback to the call that started it:
 * cancel bumps it, which ends the recording loop and drops any late results.
 */
package ai.talrarix.kiosk

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.collections.ArrayDeque
import kotlin.math.max
import org.json.JSONObject

/**
 * Escucha con el micrófono y transcribe con el backend (/api/device/transcribe).
 *
 *  - calibra el nivel de calle base con los primeros frames de la grabación,
 *  - espera a oír voz sostenida (varios frames seguidos por encima del umbral), como mucho waitMs,
 *  - pre-roll: incluimos los últimos frames anteriores al inicio para no comernos las primeras sílabas,
 *  - se auto-detiene a poco de terminar la frase (~1,2 s de silencio), con un techo de duración.
 */
class CloudListener {

    @Volatile private var running = false
    /**
     * Bumped by every listen and cancel; the worker captures its value and checks it before each
     * callback, so a stale turn never reports.
     */
    @Volatile private var turn = 0
    private val main = Handler(Looper.getMainLooper())

    val isRunning get() = running

    /** Escucha hasta detectar una frase o agotarse. onDone("") si no hubo voz, (null) si falla la transcripción. */
    fun listen(
        token: String, lang: String, waitMs: Long,
        onSpeechStart: () -> Unit,
        onDone: (String?) -> Unit,
    ) {
        if (running) return
        running = true
        val my = ++turn

        Thread {
            val pcm = try {
                record(waitMs, my) { main.post { if (my == turn) onSpeechStart() } }
            } catch (e: Exception) {
                null
            }
            if (my != turn) return@Thread
            // Recording errors and missing voice both give pcm null and so "" without an upload;
            // transcribe yields null only on network or HTTP failure.
            val text = if (pcm == null) "" else transcribe(token, wav(pcm), lang)
            main.post { if (my == turn) { running = false; onDone(text) } }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Does not interrupt the thread: the loop sees the new turn after its current read and exits,
     * and pending main-thread posts are skipped.
     */
    fun cancel() { turn++; running = false }

    @SuppressLint("MissingPermission")
    private fun record(waitMs: Long, my: Int, onSpeechStart: () -> Unit): ByteArray? {
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(minBuf, 6400))
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return null }

        val buf = ShortArray(FRAME)
        val out = ByteArrayOutputStream()
        // Pre-roll: últimos frames previos al inicio de la voz, para no perder las primeras sílabas.
        val preRoll = ArrayDeque<ShortArray>()
        var started = false; var speechMs = 0L; var silenceMs = 0L; var totalMs = 0L
        var calibrated = 0; var quietRms = 0.0
        var confirm = 0                                              // frames de voz claros seguidos (para disparar)

        try {
            rec.startRecording()
            while (my == turn) {
                val n = rec.read(buf, 0, FRAME)
                // A read error (or nothing read) ends the recording like any recording error.
                if (n <= 0) return null
                val r = rms(buf, n)

                // Calibración: nivel de calle base con los primeros frames.
                if (calibrated < CALIBRATION_FRAMES) {
                    calibrated++
                    quietRms = if (calibrated == 1) r else minOf(quietRms, r)
                    preRoll.addLast(buf.copyOf(n)); if (preRoll.size > PRE_ROLL_FRAMES) preRoll.removeFirst()
                    continue
                }
                // Umbral de voz: tres veces el nivel base, con un mínimo fijo.
                val threshold = max(quietRms * 3.0, MIN_THRESHOLD)

                if (!started) {
                    preRoll.addLast(buf.copyOf(n)); if (preRoll.size > PRE_ROLL_FRAMES) preRoll.removeFirst()
                    // Any frame at or below the threshold resets the run, so a single loud click
                    // cannot start a phrase.
                    confirm = if (r > threshold) confirm + 1 else 0
                    if (confirm >= 3) {   // ≥60 ms sostenidos
                        // Voz sostenida: arrancamos la frase con el pre-roll incluido.
                        started = true
                        onSpeechStart()
                        // The pre-roll already contains the triggering frames, so writing it first
                        // keeps them in order ahead of the frames that follow.
                        for (f in preRoll) out.write(toBytes(f)); preRoll.clear()
                    } else {
                        // Only post-calibration frames without sustained voice count, so the real
                        // wait is waitMs plus the roughly 300 ms calibration; timing out returns
                        // null.
                        totalMs += FRAME_MS
                        if (totalMs >= waitMs) return null
                    }
                } else {
                    out.write(toBytes(buf.copyOf(n)))
                    speechMs += FRAME_MS
                    // Using a lower level than the start test keeps quiet word endings from
                    // counting as silence; any louder frame restarts the count, so 60 quiet frames
                    // in a row are needed.
                    silenceMs = if (r < threshold * 0.6) silenceMs + FRAME_MS else 0   // pausa → fin de frase
                    if (silenceMs >= END_SILENCE_MS) break
                    if (speechMs >= MAX_SPEECH_MS) break
                }
            }
        } finally {
            try { rec.stop() } catch (e: Exception) { }
            rec.release()
        }
        // If the loop ended because turn changed, the audio is dropped even when a phrase had
        // started.
        return if (started && my == turn) out.toByteArray() else null   // si se canceló, ignorar
    }

    /** POST al backend. Devuelve el texto (puede ser ""), o null si hay error de red/HTTP. */
    private fun transcribe(token: String, wav: ByteArray, lang: String): String? = try {
        val conn = URL("${TalrarixApi.BASE_URL}/api/device/transcribe?lang=${URLEncoder.encode(lang, "UTF-8")}")
            .openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000; conn.readTimeout = 20_000
            conn.setRequestProperty("X-Device-Token", token)
            conn.setRequestProperty("Content-Type", "audio/wav")
            conn.doOutput = true
            conn.outputStream.use { it.write(wav) }
            // Any status other than 200 gives null; a 200 body without a text field gives ""
            // because optString defaults to an empty string.
            if (conn.responseCode != 200) null
            else JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("text").trim()
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    /**
     * n is always positive here, since record stops at a read returning zero or less.
     */
    private fun rms(buf: ShortArray, n: Int): Double {
        var sum = 0.0
        for (i in 0 until n) sum += buf[i].toDouble() * buf[i]
        return kotlin.math.sqrt(sum / n)
    }

    private fun toBytes(samples: ShortArray): ByteArray {
        // Each sample becomes two little-endian bytes, as PCM16 WAV expects, so a full frame is
        // 640 bytes.
        val b = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { b.putShort(it) }
        return b.array()
    }

    /** WAV de 16 kHz mono PCM16. */
    private fun wav(pcm: ByteArray): ByteArray {
        val byteRate = RATE * 2
        // A 44-byte RIFF header: the RIFF size is 36 header bytes plus the data, format 1 is PCM,
        // one channel, byte rate 16000 × 2 = 32000, block align 2, 16 bits per sample.
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()); h.putInt(36 + pcm.size); h.put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()); h.putInt(16); h.putShort(1); h.putShort(1)
        h.putInt(RATE); h.putInt(byteRate); h.putShort(2); h.putShort(16)
        h.put("data".toByteArray()); h.putInt(pcm.size)
        return h.array() + pcm
    }

    companion object {
        private const val RATE = 16000
        private const val FRAME = 320         // 20 ms a 16 kHz
        private const val FRAME_MS = 20L
        private const val CALIBRATION_FRAMES = 15
        private const val MIN_THRESHOLD = 400.0
        private const val PRE_ROLL_FRAMES = 15   // 300 ms previos al inicio de la voz
        private const val END_SILENCE_MS = 1200L // tras este silencio tenemos la frase
        private const val MAX_SPEECH_MS = 15_000L // techo de seguridad para no grabar sin fin
    }
}
