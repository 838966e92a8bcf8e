package ai.talrarix.kiosk

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The live conversation through the app, against the backend stand-in's realtime session. */
@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    /**
     * Set only by start(); talk() and hangUp() read it, so neither may be used before start().
     */
    private lateinit var kiosk: MainActivity

    /** A linked, paid kiosk with a medicine to take and the daughter in contact slot 1. */
    private fun start(): MainActivity {
        // linkDevice pays by default, so the session is not blocked by the subscription.
        backend.addMedicine(linkDevice(), 1, "08:00")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet and validated capabilities.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        config.setContact(1, Contact("Lucía", "600000001"))
        // A microphone that gives 100 ms of silence per read, as a real one paces it.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Sleeps 100 ms and reports the whole buffer as read, leaving the bytes untouched.
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int { Thread.sleep(100); return size }
        })
        kiosk = startKiosk(voiceReady = false).get()
        return kiosk
    }

    /** The assistant said it in the session: the tool's reply went back and came back as the next answer. */
    private fun MainActivity.answered(start: String) = doctorHistory.any { it.first == "assistant" && it.second.startsWith(start) }

    private fun talk() = kiosk.findViewById<TextView>(R.id.tvTalk).text.toString()

    /** "hola talrarix": the session opens and greets; once the greeting has played it listens, the talk button showing «Terminar». */
    private fun connected(): MainActivity = start().apply {
        processVoiceCommand("hola talrarix")
        waitUntil { talk() == getString(R.string.kv_rt_speaking) }
        // Lets the greeting finish playing; only then is the session listening, with the button
        // showing the end label.
        passMs(400)
        assertTrue(realtimeActive())
        assertEquals(getString(R.string.k_talk_end), talk())
    }

    @After fun hangUp() { if (::kiosk.isInitialized) kiosk.realtime?.stop() }

    @Test fun helloOpensTheLiveConversation() { connected() }

    @Test fun shortGoodbyeHangsUpOnceTheAssistantFallsSilent() = connected().run {
        backend.nextTranscript = "adiós"
        waitUntil { talk() == getString(R.string.kv_rt_speaking) }
        assertTrue(realtimeActive())
        passMs(1_000)
        assertTrue(!realtimeActive())
        assertEquals(getString(R.string.k_talk), talk())
    }

    @Test fun callsTheDaughterAfterHangingUp() = start().run {
        processVoiceCommand("talrarix llama a mi hija")
        waitUntil { answered("Llamando a Lucía") }
        var call: Intent? = null
        waitUntil(stepMs = 200) {
            // Drains every activity started so far and keeps the first call or dial intent. The
            // previously found one is kept when a round finds none, so an intent taken in an
            // earlier round is not lost.
            call = generateSequence { shadowOf(this).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_CALL || it.action == Intent.ACTION_DIAL } ?: call
            call != null
        }
        // The number is the slot 1 contact set in start(), and the session must already be closed
        // when the call goes out.
        assertEquals("tel:600000001", call!!.data.toString())
        assertTrue(!realtimeActive())
    }

    @Test fun tookThePillIsRecordedAndTodayRefreshed() = start().run {
        waitUntil { today != null }
        assertTrue(today!!.allMeds.none { it.takenTime != null })
        processVoiceCommand("talrarix me he tomado la pastilla")
        // Both must hold: the backend recorded a taken time that shows up in the refreshed today
        // data, and the assistant confirmed it.
        waitUntil { today?.allMeds?.any { it.takenTime != null } == true && answered("Muy bien, apunto la toma") }
    }

    @Test fun askingForHelpStartsTheSosCountdown() = connected().run {
        backend.nextTranscript = "pedir ayuda"
        waitUntil(stepMs = 200) { sosDialog != null }
    }

    /**
     * With the realtime session refused, the phrase goes to the plain assistant. Its reply echoes
     * the question in normalized form, without the accent. The finally block restores the flag on
     * the shared backend.
     */
    @Test fun sessionThatCannotOpenFallsBackToTheAssistant() = start().run {
        backend.realtimeDown = true
        try {
            processVoiceCommand("talrarix cuéntame un chiste")
            waitUntil { answered("Me has preguntado: «cuentame un chiste»") }
            assertTrue(!realtimeActive())
        } finally { backend.realtimeDown = false }
    }
}
