/*
 * Shows one Talrarix web page full screen in a WebView, at the address passed in EXTRA_URL. isOpen
 * tells the voice code whether the page is in front, so it does not compete with it for the
 * microphone.
 */
package ai.talrarix.kiosk

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Página web de Talrarix dentro del kiosco.
 */
class TalrarixWebActivity : AppCompatActivity() {

    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Links open inside this WebView instead of a browser.
            webViewClient = WebViewClient()
        }
        setContentView(web)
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
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "url"

        @Volatile
        private var open = false

        fun isOpen(): Boolean = open
    }
}
