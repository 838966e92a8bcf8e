/*
 * Drives the kiosk's talking path in Robolectric: a linked MainActivity gets a spoken question,
 * the backend answers with text that quotes the question back, and the tests check what the kiosk
 * says, caches, records and dials. Every test builds its kiosk through linked(). waitUntil polls
 * and passMs moves the clock, so the ten-second conversation window is measured in simulated time.
 * reset runs after each test and puts back the stream status and the microphone source, so a 404,
 * 503 or fake microphone set by one test does not carry into the next.
 */
package ai.talrarix.kiosk

import android.Manifest
import android.content.Intent
import android.media.AudioRecord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.sin

/** Talking with the assistant through the backend stand-in: /ask-stream, /ask, /tts, /voice and /transcribe. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    /**
     * The wake word is part of the question, and answer embeds the whole question, so each spoken
     * piece can be matched against one exact string.
     */
    private val question = "talrarix por qué el cielo es azul"
    private val answer = "Me has preguntado: «$question». Soy el servidor de prueba y no tengo un asistente de verdad. " +
        "Cuando el servidor real esté disponible te responderé mejor."

    @After fun reset() { backend.askStreamStatus = 200; ShadowAudioRecord.clearSource() }

    private fun linked(): MainActivity { linkDevice(); return startKiosk().get() }

    @Test
    fun answerStreamsSentenceBySentenceAndTheLineStaysOpenTenSeconds() {
        val k = linked()
        k.processVoiceCommand(question)
        // The range leaves out 0 and Long.MAX_VALUE, so the wait ends only once a real, finite
        // deadline for the follow-up window has been set.
        waitUntil(stepMs = 50) { k.doctorConversationUntil in 1 until Long.MAX_VALUE }
        // Keeps only spoken pieces that are substrings of the answer, so any other speech from the
        // kiosk does not break the join below.
        val said = k.spoken().filter { it in answer }
        assertEquals(answer, said.joinToString(" "))
        // More than one piece proves the reply was spoken as it streamed, not as one block.
        assertTrue(said.size > 1)
        said.forEach { assertTrue(it, k.voiceCache.has(it, "es")) }
        // At 9 s the follow-up window is still open and at 11 s it is closed, which pins it to
        // about ten seconds.
        passMs(9_000)
        assertTrue(k.inDoctorConversation())
        passMs(2_000)
        assertFalse(k.inDoctorConversation())
    }

    @Test
    fun streamNotDeployedFallsBackToTheWholeAnswerAndDownSpeaksOffline() {
        val k = linked()
        // A 404 on the stream path must fall back to the whole-answer request, which is spoken as
        // a single piece.
        backend.askStreamStatus = 404
        k.processVoiceCommand(question)
        waitUntil(stepMs = 50) { k.spoken().lastOrNull() == answer }
        assertTrue(k.voiceCache.has(answer, "es"))
        // With 503 the kiosk speaks its offline line and never opens the follow-up window, so the
        // deadline stays 0.
        backend.askStreamStatus = 503
        k.askDoctor(question)
        waitUntil(stepMs = 50) { k.spoken().last() == k.getString(R.string.kv_doctor_offline) }
        assertEquals(0L, k.doctorConversationUntil)
    }

    @Test
    fun commandTheKioskCannotResolveGoesToTheBrain() {
        val token = linkDevice()
        backend.addMedicine(token, 7, "00:00")
        val k = startKiosk().get()
        waitUntil(stepMs = 50) { k.today?.allMeds?.singleOrNull()?.taken == false }
        k.processVoiceCommand("talrarix ya me he tomado la pastilla")
        waitUntil(stepMs = 50) { k.today?.allMeds?.single()?.taken == true }
        // This question has no local handling, so it shows up in doctorHistory with the backend's
        // quoted-back reply.
        k.processVoiceCommand("talrarix qué pastillas me tocan")
        waitUntil(stepMs = 50) { k.doctorHistory.lastOrNull()?.second?.startsWith("Me has preguntado: «talrarix qué pastillas") == true }
    }

    @Test
    fun afterTheAnswerTheCloudHearsTheReplyAndCallsTheDaughter() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        config.setContact(1, Contact("Lucía", "600111222"))
        // Counts reads. Reads 30 to 79, which is 50 reads, return a sine wave of amplitude 8000;
        // every other read returns silence.
        var frame = 0
        // Silence, then 1 s of a loud tone, then silence: the host's microphone.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                val loud = frame++ in 30 until 80
                for (i in 0 until size) a[off + i] = if (loud) (sin(i * 0.17) * 8000).toInt().toShort() else 0
                return size
            }
        })
        val k = linked()
        // The transcript the backend will return for the next recorded audio; the assert below
        // expects it to be used up.
        backend.nextTranscript = "llama a mi hija"
        k.askDoctor("cuéntame algo")
        waitUntil(stepMs = 50) { shadowOf(k).peekNextStartedActivity() != null }
        val dial = shadowOf(k).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The transcript "llama a mi hija" resolves to contact slot 1, which was set above, and
        // opens the dialer with that number.
        assertEquals("tel:600111222", dial.dataString)
        assertNull(backend.nextTranscript)
        val wav = backend.lastAudio!!
        assertEquals("RIFF", String(wav, 0, 4))
        // The upload must be longer than the 44-byte WAV header plus 50 × 640 = 32,000 bytes, so
        // it holds at least the loud part.
        assertTrue(wav.size > 44 + 50 * 640)
    }

    @Test
    fun aMicrophoneThatOnlyFailsEndsTheCloudListeningWithNoText() {
        // Every read returns an error code, so no audio ever arrives.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean) =
                AudioRecord.ERROR_INVALID_OPERATION
        })
        val k = linked()
        var heard: String? = null
        k.cloudListener.listen(config.deviceToken, "es", 2_000, {}) { heard = it }
        waitUntil("fin de la escucha") { heard != null }
        // A listen that fails must still call back, with empty text rather than null, and must
        // leave the listener stopped.
        assertEquals("", heard)
        assertFalse(k.cloudListener.isRunning)
    }
}
