/*
 * Describes one country and builds its display label from a localized country name and the dialing
 * prefix.
 */
package ai.talrarix.kiosk

import java.util.Locale

/**
 * A country. `code` is the ISO 3166-1 code (or "OTRO"), `dialPrefix` the
 * international calling code (without the '+'), `emergency` the country's
 * emergency number, and `language` the BCP-47 tag of its language.
 */
data class Country(
    val code: String,
    val name: String,
    val dialPrefix: String,
    val emergency: String,
    val language: String,
) {
    val locale: Locale get() = Locale.forLanguageTag(language)
    override fun toString(): String {
        val label = if (code == "OTRO") {
            KioskApp.getInstance().getString(R.string.kc_other_country)
        } else {
            val l = KioskApp.getInstance().resources.configuration.locales[0]
            // Names the country in the app's first configured locale, and falls back to name when
            // that lookup gives blank text.
            Locale("", code).getDisplayCountry(l).ifBlank { name }
        }
        // For example, code ES with prefix 34 gives a label like Spain (+34); an empty prefix
        // drops the parentheses.
        return if (dialPrefix.isEmpty()) label else "$label (+$dialPrefix)"
    }
}
