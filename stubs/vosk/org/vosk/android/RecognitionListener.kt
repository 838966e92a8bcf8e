/*
 * Stand-in for the Android part of Vosk (org.vosk.android), which no registry serves: the
 * callbacks SpeechService delivers on the main thread. Each hypothesis is the recognizer's JSON
 * text.
 */
package org.vosk.android

/** Avisos del reconocimiento, en el hilo principal. */
interface RecognitionListener {
    fun onPartialResult(hypothesis: String)
    fun onResult(hypothesis: String)
    fun onFinalResult(hypothesis: String)
    fun onError(exception: Exception)
    fun onTimeout()
}
