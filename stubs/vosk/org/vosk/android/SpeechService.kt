/*
 * Stand-in for the Android part of Vosk (org.vosk.android), which no registry serves: reads the
 * microphone with AudioRecord on its own thread in 0.2 s buffers and feeds them to the Recognizer.
 * A completed utterance is posted as onResult and anything else as onPartialResult. When the
 * timeout's worth of samples has been read, onFinalResult and then onTimeout are posted; stop
 * posts onFinalResult. stop and shutdown wait for the thread to end, so the recognizer is never
 * used by two threads at once.
 */
package org.vosk.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.IOException
import org.vosk.Recognizer

/** Escucha el micrófono y pasa el audio al reconocedor de Vosk. */
class SpeechService(private val recognizer: Recognizer, sampleRate: Float) {

    private val rate = sampleRate.toInt()
    private val bufferSize = Math.round(rate * 0.2f)    // muestras en 0,2 s
    private val main = Handler(Looper.getMainLooper())
    private val recorder = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2,
    )
    private var thread: Reader? = null

    init {
        if (recorder.state == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release()
            throw IOException("No se pudo abrir el micrófono; puede que esté en uso.")
        }
    }

    fun startListening(listener: RecognitionListener): Boolean = startListening(listener, -1)

    /** [timeout] en milisegundos; negativo = sin límite. */
    fun startListening(listener: RecognitionListener, timeout: Int): Boolean {
        if (thread != null) return false
        thread = Reader(listener, timeout).also { it.start() }
        return true
    }

    /** Para de escuchar y entrega el resultado final. */
    fun stop(): Boolean = stopThread(final = true)

    /** Para sin resultados y suelta el micrófono. */
    fun shutdown() {
        stopThread(final = false)
        recorder.release()
    }

    private fun stopThread(final: Boolean): Boolean {
        val t = thread ?: return false
        thread = null
        t.finalResult = final
        t.running = false
        try { t.join() } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
        return true
    }

    private inner class Reader(private val listener: RecognitionListener, timeout: Int) : Thread() {
        @Volatile var running = true
        @Volatile var finalResult = true
        // Samples left before the timeout; -1 means no limit.
        private var remaining = if (timeout < 0) -1L else rate.toLong() * timeout / 1000

        override fun run() {
            recorder.startRecording()
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop()
                main.post { listener.onError(IOException("No se pudo empezar a grabar; puede que el micrófono esté en uso.")) }
                return
            }
            val buffer = ShortArray(bufferSize)
            while (running && remaining != 0L) {
                val n = recorder.read(buffer, 0, buffer.size)
                if (n < 0) {
                    recorder.stop()
                    main.post { listener.onError(IOException("Error al leer el micrófono ($n)")) }
                    return
                }
                if (recognizer.acceptWaveForm(buffer, n)) {
                    val result = recognizer.result
                    main.post { listener.onResult(result) }
                } else {
                    val partial = recognizer.partialResult
                    main.post { listener.onPartialResult(partial) }
                }
                if (remaining > 0) remaining = maxOf(0L, remaining - n)
            }
            recorder.stop()
            if (running) {
                // Timed out.
                val result = recognizer.finalResult
                main.post { listener.onFinalResult(result); listener.onTimeout() }
            } else if (finalResult) {
                val result = recognizer.finalResult
                main.post { listener.onFinalResult(result) }
            }
        }
    }
}
