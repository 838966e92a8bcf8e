/*
 * Plays a looping rest video underneath and puts short overlay clips on top of it, using two
 * alternating TextureView layers driven by the talking, thinking and listening flags. Every flag
 * change calls update(), which picks a clip by priority: talking, then thinking, then listening,
 * then rest. play() loads the new clip into whichever layer is not front and cross-fades once its
 * first frame renders. When a non-looping clip completes, onClipEnded chains another speech clip
 * while talking, or otherwise returns to rest through hideOverlay(). cue() must run before talking
 * turns true so that the next update() uses the gesture chosen from the reply text.
 */
package ai.talrarix.kiosk

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.random.Random

/** Vídeo de la doctora: un clip base en bucle de fondo y el resto encima. */
class TalkingDoctorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Setting true clears thinking first; that setter runs its own update(). Only a real change
     * logs and calls update() again with talking set.
     */
    var talking = false
        set(v) {
            if (v) thinking = false
            if (field != v) { field = v; Log.i(TAG, "talking=$v"); update() }
        }
    /**
     * Any change cancels the stopThinking timer. Turning on re-arms it, so thinking switches
     * itself off after THINKING_MAX_MS (15 s) if nobody clears it.
     */
    var thinking = false
        set(v) {
            if (field != v) {
                field = v
                removeCallbacks(stopThinking)
                if (v) postDelayed(stopThinking, THINKING_MAX_MS)
                update()
            }
        }
    /**
     * The callback fires only on a real change, and after update() has already chosen the clip.
     */
    var listening = false
        set(v) { if (field != v) { field = v; update(); onListeningChanged?.invoke(v) } }
    var onListeningChanged: ((Boolean) -> Unit)? = null

    /** Clips de habla genérica, sin los que falten en res/raw. */
    private val talkClips: List<Int> = listOf("doctora_habla", "doctora_habla2", "doctora_habla3")
        .map { raw(it) }.filter { it != 0 }
    /** Gesto dominante de cada respuesta: define qué clip se reproduce entero (clip propio =
     *  gesticulación coherente con lo que dice). Sin cue() manda el gesto neutro de hablar. */
    private enum class Gesture { NEUTRAL, CELEBRATE, EMPATHY, QUESTION, GREET, GOODBYE }
    /**
     * Gestures whose clip is absent are dropped, so update() finds no entry for them and falls
     * back to neutral speech.
     */
    private val gestureClips: Map<Gesture, Int> = mapOf(
        Gesture.CELEBRATE to raw("doctora_celebra"),
        Gesture.EMPATHY to raw("doctora_empatia"),
        Gesture.QUESTION to raw("doctora_pregunta"),
        Gesture.GREET to raw("doctora_saludo"),
        Gesture.GOODBYE to raw("doctora_despedida"),
    ).filter { it.value != 0 }
    /**
     * 0 means the resource is absent; update() skips these states when the value is 0.
     */
    private val listenClip: Int = raw("doctora_escucha")
    private val thinkClip: Int = raw("doctora_piensa")
    /** Reposo alternativo: se reproduce cada cierto tiempo. */
    private val idleAltClip: Int = raw("doctora_reposo2")

    /**
     * The still image sits under every video layer, so the view shows the doctor before any
     * surface has drawn.
     */
    private val still = ImageView(context)
    /**
     * base loops the rest clip permanently. layerA and layerB take turns as the overlay, and at
     * most one of them is front.
     */
    private val base = Layer()
    private val layerA = Layer()
    private val layerB = Layer()

    /**
     * Advanced before each use: with three clips, neutral speech plays indexes 1, 2, 0, 1…
     */
    private var talkIdx = 0
    /**
     * Set by cue() and reset to NEUTRAL by the next talking update, so each gesture plays at most
     * once.
     */
    private var nextGesture = Gesture.NEUTRAL
    /** Último gesto reproducido: pick() no repite el mismo gesto dos veces seguidas. */
    private var lastGesture = Gesture.NEUTRAL
    /**
     * Makes the listening clip play once per listening period; nod() clears it to play it again.
     */
    private var listenNodded = false

    /**
     * Posted by update() when no state wants a clip; cancelled at the start of every update().
     */
    private val toIdle = Runnable { hideOverlay() }
    private val idleAlt = Runnable { playIdleAlt() }

    init {
        still.setImageResource(R.drawable.doctora_base)
        still.scaleType = ImageView.ScaleType.MATRIX
        addView(still, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Child order is still, base, A, B, so B draws above A; the fades in play() depend on
        // this.
        for (l in listOf(base, layerA, layerB)) addView(l.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        layerA.view.alpha = 0f
        layerB.view.alpha = 0f
        // The rest clip has no ready callback and starts as soon as base gets its surface.
        base.load(R.raw.doctora_reposo, loop = true)
        // 22 dp in pixels. It is used both to clip the children and to draw a 3 dp translucent
        // white border over them.
        val r = 22 * resources.displayMetrics.density
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: android.view.View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, r)
        }
        clipToOutline = true
        foreground = GradientDrawable().apply {
            cornerRadius = r
            setStroke((3 * resources.displayMetrics.density).toInt(), Color.argb(200, 255, 255, 255))
        }
        scheduleIdleAlt()
    }

    /**
     * Returns 0 when no raw resource has that name; every clip field uses 0 to mean absent.
     */
    private fun raw(name: String): Int {
        return resources.getIdentifier(name, "raw", context.packageName)
    }

    /** Texto que va a decir: elige el gesto del próximo clip de habla. */
    fun cue(text: String) { nextGesture = pick(text) }

    /** Vuelve a reproducir el clip de escucha mientras escucha. */
    fun nod() { if (listening && !talking && !thinking) { listenNodded = false; update() } }

    private fun update() {
        // Cancelling the pending return to rest first means a new line starting within the gap
        // keeps the overlay up.
        removeCallbacks(toIdle)
        if (talking) {
            val g = nextGesture; nextGesture = Gesture.NEUTRAL
            val clip = gestureClips[g]
            if (clip != null) {
                lastGesture = g; play(clip, loop = false)
            } else if (front?.rawId in talkClips) {
                // Ya suena un clip de habla: solo se cambia cuando termina.
                if (front?.ended == true) { lastGesture = Gesture.NEUTRAL; playNeutral() }
            } else {
                // Neither a gesture clip nor a running speech clip applies, so a new neutral clip
                // starts at once.
                lastGesture = Gesture.NEUTRAL; playNeutral()
            }
        } else if (thinking && thinkClip != 0) {
            // Repeated calls while the same clip is still running only refresh its loop flag; see
            // play().
            play(thinkClip, loop = true)
        } else if (listening && listenClip != 0 && !listenNodded) {
            listenNodded = true
            play(listenClip, loop = false)
        } else {
            // If the overlay has already finished, rest comes at once. Otherwise it waits 450 ms,
            // so a short pause between two spoken lines doesn't flash the rest video.
            postDelayed(toIdle, if (front?.ended == true) 0 else BETWEEN_LINES_MS)
        }
        // Re-arms the listening clip for the next listening period.
        if (!listening) listenNodded = false
    }

    /** Gesticulación genérica mientras habla: clips sin gesto fuerte, en rotación. */
    private fun playNeutral() {
        // With no speech clips present, nothing new starts and the current picture stays.
        if (talkClips.isEmpty()) return
        talkIdx = (talkIdx + 1) % talkClips.size
        play(talkClips[talkIdx], loop = false)
    }

    private val stopThinking = Runnable { thinking = false }

    private fun onClipEnded(layer: Layer) {
        // Completions from a layer that is no longer front are ignored, such as the old layer
        // finishing during a cross-fade.
        if (layer !== front) return
        // While talking, a finished clip is followed directly by the next neutral clip, which
        // keeps the gesture going until talking turns false.
        if (talking) { playNeutral(); return }
        if (thinking || listening) {
            hideOverlay(fade = 0); return
        }
        hideOverlay(fade = 0)
    }

    private fun play(id: Int, loop: Boolean) {
        if (id == 0) return
        // The overlay takes over, so any pending alternative-rest clip is cancelled.
        removeCallbacks(idleAlt)
        val cur = front
        // The same clip still running is not restarted; only its loop flag changes.
        if (cur != null && cur.rawId == id && !cur.ended) { cur.loop = loop; return }
        // The new clip always goes into the non-front layer. When at rest (front null), that is
        // layerA.
        val free = if (cur === layerA) layerB else layerA
        val layer = free
        free.load(id, loop) {
            // If a later play() has taken front before this clip's first frame rendered, the
            // callback does nothing.
            if (front !== layer) return@load
            val other = if (layer === layerA) layerB else layerA
            // layerB va encima de layerA: B entra con fundido; A aparece debajo y B se funde.
            if (layer === layerB) {
                layer.view.animate().cancel()
                layer.view.animate().alpha(1f).setDuration(SWITCH_MS).withEndAction {
                    // The old layer is hidden and paused only after B is fully opaque, so the rest
                    // video never shows through between clips.
                    other.view.alpha = 0f; other.pause()
                }.start()
            } else {
                layer.view.animate().cancel()
                layer.view.alpha = 1f
                other.view.animate().cancel()
                other.view.animate().alpha(0f).setDuration(SWITCH_MS).withEndAction { other.pause() }.start()
            }
        }
        // front is set before the clip is ready, so onClipEnded and the ready check always refer
        // to the newest request.
        front = layer
    }

    /** Capa superpuesta activa; null mientras se ve el reposo. */
    private var front: Layer? = null

    /** Vuelve a reposo: funde las capas superpuestas y reprograma el reposo alternativo. */
    private fun hideOverlay(fade: Long = HIDE_MS) {
        // Both overlay layers fade out whichever was front. A layer is paused at the end only if
        // play() hasn't made it front again during the fade.
        val cur = front
        // Already at rest: only the alternative-rest timer is renewed.
        if (cur == null) { scheduleIdleAlt(); return }
        front = null
        for (layer in listOf(layerA, layerB)) {
            layer.view.animate().cancel()
            layer.view.animate().alpha(0f).setDuration(fade).withEndAction {
                if (front !== layer) layer.pause()
            }.start()
        }
        Log.i(TAG, "reposo (desde ${cur.rawId})")
        scheduleIdleAlt()
    }

    private fun scheduleIdleAlt() {
        removeCallbacks(idleAlt)
        // Random delay between 18 and 32 s; each call replaces the previous timer.
        if (idleAltClip != 0) postDelayed(idleAlt, Random.nextLong(IDLE_ALT_MIN_MS, IDLE_ALT_MAX_MS))
    }

    private fun playIdleAlt() {
        // When busy or not visible, it reschedules instead of interrupting.
        if (talking || thinking || listening || front != null || !isShown) { scheduleIdleAlt(); return }
        play(idleAltClip, loop = false)
    }

    /** Elige el gesto según el texto; nunca repite el último gesto. */
    private fun pick(text: String): Gesture {
        // Trimming lets a question mark count even with trailing spaces.
        val t = text.lowercase().trim()
        // Order settles overlaps. For example, "Lo siento, ¿te duele?" matches EMPATHY before the
        // question check is reached.
        val g = when {
            EMPATHY.containsMatchIn(t) -> Gesture.EMPATHY
            CELEBRATE.containsMatchIn(t) -> Gesture.CELEBRATE
            GREET.containsMatchIn(t) -> Gesture.GREET
            GOODBYE.containsMatchIn(t) -> Gesture.GOODBYE
            t.endsWith("?") || t.endsWith("؟") || t.contains('¿') -> Gesture.QUESTION
            else -> Gesture.NEUTRAL
        }
        // A repeated gesture becomes NEUTRAL, so of two questions in a row only the first plays
        // the question clip.
        return if (g == lastGesture) Gesture.NEUTRAL else g
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Both the still image and the video layers are refitted to the new size.
        coverTop(still)
        base.fit(); layerA.fit(); layerB.fit()
    }

    override fun onDetachedFromWindow() {
        // Timers are removed so none fires on a detached view; all three players are released.
        removeCallbacks(idleAlt); removeCallbacks(toIdle)
        removeCallbacks(stopThinking)
        base.release(); layerA.release(); layerB.release()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changed: android.view.View, visibility: Int) {
        super.onVisibilityChanged(changed, visibility)
        if (visibility == VISIBLE && isAttachedToWindow) {
            // Only base and front resume, because the other overlay is faded out. Any other
            // visibility pauses all three.
            base.resume(); front?.resume()
        } else { base.pause(); layerA.pause(); layerB.pause() }
    }

    private fun coverTop(v: ImageView) {
        if (width == 0 || height == 0) return
        // Scales so a CROP_W×BASE_H window of the image covers the view, aligned to the top and
        // shifted left by CROP_X. For a 1080×1920 view: s = 1.6 and x shift = 0 − 110·1.6 = −176.
        val s = maxOf(width / CROP_W, height / BASE_H)
        v.imageMatrix = Matrix().apply {
            setScale(s, s)
            postTranslate((width - CROP_W * s) / 2f - CROP_X * s, 0f)
        }
    }

    /** Una capa de la doctora: textura + reproductor. El vídeo cubre la capa, centrado en
     *  horizontal y pegado arriba. */
    private inner class Layer : TextureView.SurfaceTextureListener {
        val view = TextureView(context)
        private var surface: Surface? = null
        private var player: MediaPlayer? = null
        /**
         * Kept after the clip ends, so resume() can restart it after the player is released.
         */
        var rawId = 0
            private set
        var loop = false
            set(v) { field = v; try { player?.isLooping = v } catch (e: Exception) { } }
        var ended = false
            private set
        private var onReady: (() -> Unit)? = null
        private var videoW = VIDEO_W
        private var videoH = VIDEO_H
        /**
         * Incremented by each start(); every listener compares its captured value, so callbacks
         * from a previous clip on the reused player are ignored.
         */
        private var token = 0

        init {
            view.isOpaque = false
            view.surfaceTextureListener = this
            view.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
                if (r - l != orr - ol || b - t != ob - ot) fit()
            }
        }

        /**
         * Without a surface yet, start() returns and onSurfaceTextureAvailable starts the clip
         * later.
         */
        fun load(resId: Int, loop: Boolean, onReady: (() -> Unit)? = null) {
            this.rawId = resId; this.loop = loop; this.onReady = onReady
            start()
        }

        private fun start() {
            val s = surface ?: return
            val t = ++token
            ended = false
            try {
                // One MediaPlayer per layer, created lazily and reset for every clip.
                val mp = player ?: MediaPlayer().also { player = it }
                mp.reset()
                val uri = Uri.parse("android.resource://${context.packageName}/$rawId")
                mp.setDataSource(context, uri)
                mp.setSurface(s)
                mp.isLooping = loop
                // Muted: the layers only show video.
                mp.setVolume(0f, 0f)
                // The real video size replaces the 720×1280 default used by fit().
                mp.setOnVideoSizeChangedListener { _, vw, vh ->
                    if (vw > 0 && vh > 0) { videoW = vw.toFloat(); videoH = vh.toFloat(); fit() }
                }
                mp.setOnPreparedListener { m -> if (t == token) m.start() }
                // primer cuadro pintado: avisa a quien cargó el clip
                mp.setOnInfoListener { _, what, extra ->
                    if (t == token && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            // Runs once, at the first rendered frame, so the cross-fade never
                            // reveals an empty layer.
                            onReady?.invoke(); onReady = null
                        }
                    false
                }
                mp.setOnCompletionListener {
                    // loop is read at completion, so a clip switched to looping after it started
                    // never reports an end.
                    if (t == token && !loop) { ended = true; onClipEnded(this) }
                }
                mp.setOnErrorListener { _, what, extra ->
                    Log.w(TAG, "Vídeo del asistente: error $what/$extra")
                    // The layer is hidden and the end is reported, so the state logic moves on as
                    // if the clip had finished.
                    if (t == token) { ended = true; view.alpha = 0f; onClipEnded(this) }
                    true
                }
                mp.prepareAsync()
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo reproducir el vídeo del asistente", e)
                // A synchronous failure leaves the layer hidden and marked ended.
                ended = true; view.alpha = 0f
            }
        }

        fun pause() { try { if (player?.isPlaying == true) player?.pause() } catch (e: Exception) { } }
        fun resume() {
            // With no player (released along with its surface), the loaded clip restarts from the
            // beginning.
            val p = player ?: run { if (rawId != 0) start(); return }
            // un clip ya terminado no se reanuda
            if (!ended) try { p.start() } catch (e: Exception) { }
        }
        fun release() { try { player?.release() } catch (e: Exception) { } ; player = null }

        /**
         * TextureView stretches video to the view size. This transform undoes that and applies
         * cover scale s with top alignment. For a 1080×1080 view and 720×1280 video: s = 1.5,
         * scale = (1, ≈1.78), so the bottom is cropped.
         */
        fun fit() {
            val w = view.width.toFloat(); val h = view.height.toFloat()
            if (w <= 0 || h <= 0) return
            val s = maxOf(w / videoW, h / videoH)
            view.setTransform(Matrix().apply {
                setScale(videoW * s / w, videoH * s / h)
                postTranslate((w - videoW * s) / 2f, 0f)
            })
        }

        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
            // Each new surface restarts the loaded clip.
            surface = Surface(st); fit()
            if (rawId != 0) start()
        }
        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = fit()
        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
            // Returning true lets TextureView free the SurfaceTexture. The player is released and
            // recreated on the next start().
            release(); surface?.release(); surface = null
            return true
        }
        override fun onSurfaceTextureUpdated(st: SurfaceTexture) { }
    }

    private companion object {
        const val TAG = "TalkingDoctor"
        /**
         * Frame size fit() assumes until the player reports the actual one.
         */
        const val VIDEO_W = 720f
        const val VIDEO_H = 1280f
        // recorte de la imagen fija (coverTop)
        const val CROP_W = 675f
        const val BASE_H = 1200f
        const val CROP_X = 110f
        const val HIDE_MS = 160L
        const val SWITCH_MS = 140L
        const val BETWEEN_LINES_MS = 450L
        const val THINKING_MAX_MS = 15_000L
        const val IDLE_ALT_MIN_MS = 18_000L
        const val IDLE_ALT_MAX_MS = 32_000L

        /**
         * Matched against lowercased text; the phrase lists cover Spanish, English, French and
         * Arabic.
         */
        val EMPATHY = Regex("\\b(lo siento|siento mucho|no te preocupes|no se preocupe|tranquil[ao]|dolor|duele|mareo|maread[ao]|encuentras mal|encuentra mal|sorry|don't worry|pain|hurts?|dizzy|désolée?|ne vous inquiétez|ne t'inquiète|douleur|آسف|لا تقلق|ألم|يؤلم)\\b")
        val CELEBRATE = Regex("(¡\\s*hecho|^hecho\\b|\\b(muy bien|genial|perfecto|estupendo|enhorabuena|felicidades|bravo|well done|great job|perfect|congratulations|excellent|parfait|très bien|félicitations|ممتاز|أحسنت|رائع)\\b)")
        /**
         * Greetings count only at the start of the text, optionally after "¡".
         */
        val GREET = Regex("^(¡\\s*)?(hola|buenos días|buenas tardes|hello|hi|good morning|good afternoon|bonjour|salut|مرحبا|أهلا|صباح الخير)\\b")
        val GOODBYE = Regex("\\b(hasta luego|hasta mañana|hasta pronto|adiós|que descanses|que duermas bien|buenas noches|goodbye|bye|good night|see you|sleep well|au revoir|bonne nuit|à bientôt|مع السلامة|تصبح على خير|إلى اللقاء)\\b")
    }
}
