/*
 * Caches synthesized speech as files named by a hash of the voice, base language and trimmed text.
 * get refreshes mtime, so a read counts as recent use. put writes through a temp file and then
 * prunes the least recently used files beyond the byte cap.
 */
package ai.talrarix.kiosk

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Caché local de audio de voz en la carpeta 'voz'.
 *
 * Llaves SHA-1(voz|idioma|texto) → un cambio de texto o de voz da otra llave.
 * Poda por mtime: se conservan los más recientes hasta MAX_BYTES.
 */
class VoiceCache(context: Context) {

    private val dir = File(context.filesDir, "voz").apply { mkdirs() }

    fun get(text: String, lang: String): ByteArray? {
        val f = file(text, lang)
        // Zero-length files count as misses, and read errors also return null.
        if (!f.isFile || f.length() == 0L) return null
        return try { f.setLastModified(System.currentTimeMillis()); f.readBytes() } catch (_: Exception) { null }
    }

    fun has(text: String, lang: String): Boolean = file(text, lang).let { it.isFile && it.length() > 0 }

    fun put(text: String, lang: String, audio: ByteArray) {
        if (audio.isEmpty()) return
        try {
            val f = file(text, lang)
            val tmp = File(dir, f.name + ".tmp")
            // The rename keeps a partial write off the .mp3 name, and prune skips .tmp files.
            tmp.writeBytes(audio); tmp.renameTo(f)
            prune()
        } catch (_: Exception) { /* los errores de escritura se ignoran */ }
    }

    private fun prune() {
        val files = dir.listFiles { f -> f.name.endsWith(".mp3") } ?: return
        var used = 0L
        // The total accumulates from newest to oldest. Once it passes the cap, that file and every
        // older one are deleted. With 30, 15 and 1 MiB files, the 15 and 1 MiB ones go.
        files.sortedByDescending { it.lastModified() }.forEach { f ->
            used += f.length()
            if (used > MAX_BYTES) f.delete()
        }
    }

    private fun file(text: String, lang: String): File {
        /* Normalizar el idioma a su subtag base ANTES del hash ("es" y "es-CO"
         * serían llaves distintas → miss silencioso). */
        val l = lang.take(2).lowercase()
        val hash = MessageDigest.getInstance("SHA-1")
            .digest("$VOICE|$l|${text.trim()}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, "$hash.mp3")
    }

    private companion object {
        /**
         * 40 MiB, i.e. 41,943,040 bytes.
         */
        const val MAX_BYTES = 40L * 1024 * 1024

        /**
         * Part of the hashed key, so changing it makes all existing entries miss. Those files then
         * age out through prune.
         */
        const val VOICE = "marin-1"
    }
}
