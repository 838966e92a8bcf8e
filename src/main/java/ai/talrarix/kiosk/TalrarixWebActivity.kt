/*
 * Shows one Talrarix web page full screen in a WebView, at the address passed in EXTRA_URL. isOpen
 * tells the voice code whether the page is in front, so it does not compete with it for the
 * microphone. With EXTRA_CALL_ID the page is a family call's room: a hang-up button sits over it,
 * callStatusSync follows the call every few seconds and the page closes when the call ends;
 * closing the page hangs the call up with endCallSync.
 */
package ai.talrarix.kiosk

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

/**
 * Página web de Talrarix dentro del kiosco.
 */
class TalrarixWebActivity : AppCompatActivity() {

    private lateinit var web: WebView
    /** Llamada de familia que se muestra (0 = ninguna) y si ya terminó en el backend. */
    private var callId = 0
    private var callEnded = false
    private val handler = Handler(Looper.getMainLooper())

    /** Cada pocos segundos pregunta (fuera del hilo principal) cómo va la llamada. */
    private val followCall: Runnable = object : Runnable {
        override fun run() {
            val token = KioskConfig(this@TalrarixWebActivity).deviceToken
            Thread {
                val status = TalrarixApi.callStatusSync(token, callId)?.status
                handler.post {
                    if (isDestroyed) return@post
                    if (status in ENDED) { callEnded = true; finish() }
                    else handler.postDelayed(this, CALL_POLL_MS)
                }
            }.start()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // Links open inside this WebView instead of a browser.
            webViewClient = WebViewClient()
            // La sala de la llamada pide micrófono y cámara.
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) = request.grant(request.resources)
            }
        }
        callId = intent.getIntExtra(EXTRA_CALL_ID, 0)
        if (callId > 0) {
            val hangUp = MaterialButton(this).apply {
                setText(R.string.k_call_hang_up)
                textSize = 24f
                setBackgroundColor(Color.parseColor("#DC2626"))
                setOnClickListener { finish() }
            }
            setContentView(FrameLayout(this).apply {
                addView(web)
                addView(hangUp, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            })
            handler.postDelayed(followCall, CALL_POLL_MS)
        } else setContentView(web)
        intent.getStringExtra(EXTRA_URL)?.let { web.loadUrl(it) }
    }

    override fun onResume() {
        super.onResume()
        open = true
    }

    override fun onPause() {
        open = false
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // Cerrar la sala cuelga la llamada, si el backend no la había terminado ya.
        if (callId > 0 && !callEnded && isFinishing) {
            val token = KioskConfig(this).deviceToken
            val id = callId
            Thread { TalrarixApi.endCallSync(token, id) }.start()
        }
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_CALL_ID = "call_id"
        private const val CALL_POLL_MS = 3_000L
        /** Estados de una llamada que ya no sigue. */
        private val ENDED = setOf("ended", "declined", "missed")

        @Volatile
        private var open = false

        fun isOpen(): Boolean = open
    }
}
