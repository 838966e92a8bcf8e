/*
 * Returns a Context whose Configuration caps fontScale and, on panels narrower than the target,
 * lowers densityDpi so the short edge spans the target dp. wrap edits a copy of the current
 * configuration, so base's own resources are left unchanged.
 */
package ai.talrarix.kiosk

import android.content.Context
import android.content.res.Configuration

/**
 * Escala global del kiosko.
 *
 * Limita la escala de fuente a `MAX_FONT_SCALE` y, si el lado corto del panel
 * mide menos de `MIN_WIDTH_DP` dp a la densidad actual, baja `densityDpi` para
 * que mida `MIN_WIDTH_DP` dp (sin bajar de 120 dpi) y recalcula los tamaños de
 * pantalla en dp. Si no hay cambios devuelve el mismo Context.
 */
object KioskScale {

    /** Ancho mínimo (dp) del lado corto de la pantalla. */
    private const val MIN_WIDTH_DP = 400

    /** Escala de fuente máxima. */
    private const val MAX_FONT_SCALE = 1.1f

    fun wrap(base: Context): Context {
        val metrics = base.resources.displayMetrics
        val config = Configuration(base.resources.configuration)
        var changed = false

        // Limita la escala de fuente del sistema.
        if (config.fontScale > MAX_FONT_SCALE) {
            config.fontScale = MAX_FONT_SCALE
            changed = true
        }

        val shortEdgePx = minOf(metrics.widthPixels, metrics.heightPixels)
        // Prefers the configuration's density and falls back to DisplayMetrics when it is 0
        // (undefined).
        val hwDpi = config.densityDpi.takeIf { it > 0 } ?: metrics.densityDpi
        if (shortEdgePx > 0 && hwDpi > 0) {
            // Ancho lógico actual de este panel a la densidad hardware.
            val logicalShortEdgeDp = (shortEdgePx * 160f) / hwDpi
            if (logicalShortEdgeDp < MIN_WIDTH_DP) {
                // Dpi que deja el lado corto en MIN_WIDTH_DP dp, con un
                // mínimo de 120 dpi.
                val newDpi = maxOf(shortEdgePx * 160 / MIN_WIDTH_DP, 120)
                // For example, a 1080 px short edge at 480 dpi gives newDpi = 1080 * 160 / 400 =
                // 432, which is below 480, so it is applied. A result at or above hwDpi leaves the
                // density as it is, so density is only ever lowered.
                if (newDpi < hwDpi) {
                    config.densityDpi = newDpi
                    // Tamaños de pantalla en dp a la nueva densidad.
                    config.screenWidthDp = metrics.widthPixels * 160 / newDpi
                    config.screenHeightDp = metrics.heightPixels * 160 / newDpi
                    // At 432 dpi, integer division gives a height of 2400 * 160 / 432 = 888 dp and
                    // a smallest width of exactly 400 dp.
                    config.smallestScreenWidthDp = shortEdgePx * 160 / newDpi
                    changed = true
                }
            }
        }

        return if (changed) base.createConfigurationContext(config) else base
    }
}
