/*
 * Shows a spoken sentence as captions in a TextView, one page of words at a time, with the word
 * being spoken highlighted. start splits the sentence into words, each tagged with the fraction of
 * the speech at which it ends, then posts a tick that keeps reposting itself. Each tick reads the
 * caller's progress and calls render, which measures pages on first use and rebuilds the spans
 * only when the page or active word changes. stop cancels the tick and recolours whatever is
 * shown.
 */
package ai.talrarix.kiosk

import android.graphics.Color
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/**
 * Movie-style captions for speech. The caption block shows one "page" of the
 * sentence at a time, as many words as fit the TextView's line limit, and the
 * ACTIVE word is highlighted and follows the speech timing.
 *
 * Word timing is estimated rather than reported:
 *   • the pages are built once with a [StaticLayout] (same font/width as the
 *     TextView, so we never mid-word-wrap), and
 *   • a ~60 ms frame tick moves the highlight through the page proportionally to the
 *     playback progress [0..1] returned by the caller's progress function.
 * Each word is coloured by its own character span (said=dark blue, active=blue on a
 * light blue background, ahead=black) so the line never reflows.
 */
class Subtitles(private val tv: TextView) {

    /** A word's slice of the text and where (0..1 of the sentence's speech) it ends. */
    private class Word(val start: Int, val end: Int, val until: Float)

    private var text = ""
    private var words: List<Word> = emptyList()
    /** Word-index ranges grouped into pages that each fit the caption box. */
    private var pages: List<IntRange> = emptyList()
    private var progress: (() -> Float)? = null
    /**
     * Indices are never negative, so this pair matches no real (page, active) pair and the first
     * render always draws.
     */
    private var shown: Pair<Int, Int> = -2 to -2   // (page, activeWord) last drawn

    private val tick = object : Runnable {
        override fun run() {
            // Once stop clears progress, a tick that is already queued returns here without
            // reposting, which ends the loop.
            val p = progress ?: return
            render(p())
            tv.postDelayed(this, TICK_MS)
        }
    }

    /** Begin captioning [sentence]; [progress] returns the speech position in [0,1]. */
    fun start(sentence: String, progress: () -> Float) {
        // Clears any earlier tick and recolours the previous sentence before its state is
        // replaced.
        stop()
        text = sentence.trim()
        words = split(text)
        pages = emptyList()            // (re)computed lazily once laid out / font known
        this.progress = progress
        // Reset so render(0f) draws even when the new sentence lands on the same page and word
        // indices as the last one.
        shown = -2 to -2
        render(0f)                     // first word (+ page) lit immediately
        tv.post(tick)
    }

    /** Stop ticking and LEAVE the shown text lit in the "said" colour — the bubble
        stays captioned until the next sentence replaces it, like a subtitle. */
    fun stop() {
        tv.removeCallbacks(tick)
        // Strips every span from the shown page and paints it all SAID; skipped when nothing was
        // being captioned.
        if (progress != null && text.isNotEmpty()) {
            tv.text = SpannableString(tv.text).apply {
                getSpans(0, length, Any::class.java).forEach { removeSpan(it) }
                setSpan(ForegroundColorSpan(SAID), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        progress = null
    }

    private fun render(p: Float) {
        if (words.isEmpty()) { tv.text = text; return }                 // no words: plain
        if (pages.isEmpty()) pages = paginate()

        // Picks the first word whose end fraction exceeds p. With weights 5, 10 and 5 the ends are
        // 0.25, 0.75 and 1.0, so p=0.5 picks word 1; p at or past 1.0 matches nothing and falls to
        // the last word.
        val active = words.indexOfFirst { p < it.until }.let { if (it < 0) words.size - 1 else it }
        // The page containing the active word (fallback to the first page).
        val page = pages.indexOfFirst { active in it }.coerceAtLeast(0)
        if (shown == page to active) return     // nothing changed — skip redraw
        shown = page to active

        // Span offsets below are relative to base, the start of the page's first word.
        val pw = pages.getOrElse(page) { words.indices }    // safety fallback: whole text
        val base = words[pw.first].start
        val end = words[pw.last].end
        val span = SpannableString(text.substring(base, end))
        span.setSpan(ForegroundColorSpan(UPCOMING), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Set after UPCOMING, so on the spoken prefix this colour wins.
        if (active > pw.first) {                // words already spoken in this page
            span.setSpan(
                ForegroundColorSpan(SAID), 0,
                words[active - 1].end - base,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Active word: its own text colour plus a highlight BEHIND just that word, so the
        // current word stands out clearly while the rest of the line stays normal.
        val aw = words[active]
        span.setSpan(ForegroundColorSpan(NOW), aw.start - base, aw.end - base, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(BackgroundColorSpan(NOW_BG), aw.start - base, aw.end - base, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        tv.text = span
    }

    /** Greedy page packing: each page fits the caption box at the TextView's current
        width/font within its line limit — so nothing ever mid-word-wraps. */
    private fun paginate(): List<IntRange> {
        // Compound padding is subtracted so measuring uses the same width the text gets inside the
        // view.
        val width = tv.width - tv.compoundPaddingLeft - tv.compoundPaddingRight
        // Honour the TextView's line cap when it is between 1 and 10 lines; otherwise 2.
        val maxLines = tv.maxLines.takeIf { it in 1..10 } ?: 2
        // This single page is stored in pages and stays in use until the next start.
        if (width <= 0) return listOf(words.indices)    // not laid out yet → single page
        val out = ArrayList<IntRange>()
        var start = 0
        while (start < words.size) {
            var end = start
            // Greedy packing keeps adding the next word while the chunk still fits. A word too
            // long for the box still gets a page of its own, because end starts at start.
            while (end + 1 < words.size && fits(width, maxLines, start, end + 1)) end++
            out.add(start..end)
            start = end + 1
        }
        return out
    }

    private fun fits(width: Int, maxLines: Int, from: Int, to: Int): Boolean {
        // The chunk keeps the sentence's own spacing between words, so it measures as the view
        // would draw it.
        val chunk = text.substring(words[from].start, words[to].end)
        val layout = StaticLayout.Builder
            .obtain(chunk, 0, chunk.length, tv.paint, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(tv.includeFontPadding)
            .build()
        return layout.lineCount <= maxLines
    }

    private companion object {
        const val TICK_MS = 60L
        /** Per-word colour by state: already spoken and still ahead. */
        val SAID = Color.parseColor("#14275A")
        val UPCOMING = Color.parseColor("#000000")
        /** Active word: blue text on a light blue background. */
        val NOW = Color.parseColor("#0055FF")
        val NOW_BG = Color.parseColor("#DCE8FF")

        fun split(text: String): List<Word> {
            val raw = Regex("\\S+").findAll(text).toList()
            if (raw.isEmpty()) return emptyList()
            // Speech-timing weight per word:
            // spoken length ≈ alphanumeric chars + a small per-word token, plus a
            // fixed pause for clause/sentence-final punctuation.
            val w = raw.map { m ->
                val spoken = m.value.count { it.isLetterOrDigit() }.coerceAtLeast(1) + 2
                val pause = when (m.value.last()) {
                    ',', '،' -> 3
                    '.', '!', '?', '؟', '¡', '¿', ';', ':' -> 6
                    else -> 0
                }
                spoken + pause
            }
            // The sums are small whole numbers, so they are exact as floats and the last word's
            // end fraction comes out as exactly 1.0.
            val total = w.sum().toFloat()
            var acc = 0f
            return raw.mapIndexed { i, m ->
                acc += w[i]
                // The regex range is inclusive, so adding 1 gives an exclusive end that fits
                // substring and setSpan.
                Word(m.range.first, m.range.last + 1, acc / total)
            }
        }
    }
}
