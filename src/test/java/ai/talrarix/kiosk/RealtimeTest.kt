package ai.talrarix.kiosk

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The live conversation through the app, against the backend stand-in's realtime session. */
@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    private val backend = StandIns.backend
    private lateinit var kiosk: MainActivity

    /** A linked, paid kiosk (the stand-in's demo person) with the daughter in contact slot 1. */
    private fun start(): MainActivity {
        val conn = URL("${backend.url}/api/public/demo/device").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        val token = JSONObject(conn.inputStream.reader().readText()).getString("token")
        backend.paidTokens += token
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        KioskConfig(app).apply { linkToTalrarix(token, "Carmen"); setContact(1, Contact("Lucía", "600000001")) }
        // A microphone that gives 100 ms of silence per read, as a real one paces it.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int { Thread.sleep(100); return size }
        })
        kiosk = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return kiosk
    }

    /** Waits for [cond], running the main looper and moving its clock by [stepMs] each round. */
    private fun until(stepMs: Long = 0, cond: () -> Boolean) {
        repeat(200) {
            if (cond()) return
            Thread.sleep(50)
            if (stepMs > 0) ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS) else shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(cond())
    }

    /** The assistant said it in the session: the tool's reply went back and came back as the next answer. */
    private fun MainActivity.answered(start: String) = doctorHistory.any { it.first == "assistant" && it.second.startsWith(start) }

    private fun talk() = kiosk.findViewById<TextView>(R.id.tvTalk).text.toString()

    /** "hola talrarix": the session opens and greets; once the greeting has played it listens, the talk button showing «Terminar». */
    private fun connected(): MainActivity = start().apply {
        processVoiceCommand("hola talrarix")
        until { talk() == getString(R.string.kv_rt_speaking) }
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertTrue(realtimeActive())
        assertEquals(getString(R.string.k_talk_end), talk())
    }

    @After fun hangUp() { if (::kiosk.isInitialized) kiosk.realtime?.stop() }

    @Test fun helloOpensTheLiveConversation() { connected() }

    @Test fun shortGoodbyeHangsUpOnceTheAssistantFallsSilent() = connected().run {
        backend.nextTranscript = "adiós"
        until { talk() == getString(R.string.kv_rt_speaking) }
        assertTrue(realtimeActive())
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertTrue(!realtimeActive())
        assertEquals(getString(R.string.k_talk), talk())
    }

    @Test fun callsTheDaughterAfterHangingUp() = start().run {
        processVoiceCommand("talrarix llama a mi hija")
        until { answered("Llamando a Lucía") }
        var call: Intent? = null
        until(200) {
            call = generateSequence { shadowOf(this).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_CALL || it.action == Intent.ACTION_DIAL } ?: call
            call != null
        }
        assertEquals("tel:600000001", call!!.data.toString())
        assertTrue(!realtimeActive())
    }

    @Test fun tookThePillIsRecordedAndTodayRefreshed() = start().run {
        until { today != null }
        assertTrue(today!!.allMeds.none { it.takenTime != null })
        processVoiceCommand("talrarix me he tomado la pastilla")
        until { today?.allMeds?.any { it.takenTime != null } == true && answered("Muy bien, apunto la toma") }
    }

    @Test fun askingForHelpStartsTheSosCountdown() = connected().run {
        backend.nextTranscript = "pedir ayuda"
        until(200) { sosDialog != null }
    }

    @Test fun sessionThatCannotOpenFallsBackToTheAssistant() = start().run {
        backend.realtimeDown = true
        try {
            processVoiceCommand("talrarix cuéntame un chiste")
            until { answered("Me has preguntado: «cuentame un chiste»") }
            assertTrue(!realtimeActive())
        } finally { backend.realtimeDown = false }
    }
}
