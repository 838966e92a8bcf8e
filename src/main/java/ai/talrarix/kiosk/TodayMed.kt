/*
 * Turns one medication JSON object into an immutable record for the kiosk. Blank or JSON-null text
 * fields become null, and name and label both come from the shared, mutable genericLabel at parse
 * time. minuteOfDay turns the "HH:mm" time into a minute count.
 */
package ai.talrarix.kiosk

import org.json.JSONObject

/**
 * Medicamento de hoy que muestra el kiosco.
 */
data class TodayMed(
    val id: Int,
    /** Dosis declarada; null si falta o está en blanco. */
    val dose: String?,
    /** Identidad estable. Respaldo "id@dose" si el JSON no trae "key". */
    val key: String,
    val name: String,
    val label: String,
    val detail: String,
    /** "HH:mm"; null = sin hora. */
    val time: String?,
    val taken: Boolean,
    val takenTime: String?,
    /** Solo si se necesita. */
    val asNeeded: Boolean = false,
    /** "source.kind"; null si falta o está en blanco. */
    val sourceKind: String? = null,
    /** "source.date"; null si falta o está en blanco. */
    val sourceDate: String? = null,
    /** ¿El JSON trae objeto "source"? */
    val hasSource: Boolean = false,
) {

    /** Minutos del día (9:00 → 540); null si no hay hora clara. */
    val minuteOfDay: Int? get() {
        val t = time ?: return null
        val parts = t.split(":")
        // Exactly one colon is required, so "9" or "9:00:00" gives null.
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        // Unparsable minutes fall back to 0, so "9:xx" gives 540. Hours are not range-checked, so
        // "25:00" gives 1500.
        val m = parts[1].toIntOrNull() ?: 0
        return h * 60 + m
    }

    companion object {
        /** Nombre genérico que se usa como [name] y [label]. */
        @Volatile var genericLabel: String = "Tu medicación"

        /**
         * Returns null only for a null object. A missing or non-numeric "id" makes getInt throw
         * JSONException.
         */
        fun from(o: JSONObject?): TodayMed? {
            o ?: return null
            // isNull covers both a missing key and an explicit JSON null before optString reads
            // the value as text. The same pattern applies to dose, taken_time and source.date.
            val time = if (o.isNull("time") || o.optString("time").isBlank()) null else o.optString("time")
            val dose = if (o.isNull("dose") || o.optString("dose").isBlank()) null else o.optString("dose")
            val id = o.getInt("id")
            /* Respaldo "id@dose" si no viene "key". */
            val key = o.optString("key").ifBlank { "$id@${dose ?: ""}" }
            // hasSource only checks that the key is present. A "source": null entry yields true,
            // with sourceKind and sourceDate both null.
            return TodayMed(
                id = id,
                dose = dose,
                key = key,
                name = genericLabel,
                label = genericLabel,
                detail = o.optString("detail"),
                time = time,
                taken = o.optBoolean("taken"),
                takenTime = if (o.isNull("taken_time") || o.optString("taken_time").isBlank())
                    null else o.optString("taken_time"),
                asNeeded = o.optBoolean("as_needed"),
                sourceKind = o.optJSONObject("source")?.let { s ->
                    if (s.isNull("kind") || s.optString("kind").isBlank()) null else s.optString("kind")
                },
                sourceDate = o.optJSONObject("source")?.let { s ->
                    if (s.isNull("date") || s.optString("date").isBlank()) null
                    else s.optString("date")
                },
                hasSource = o.has("source"),
            )
        }
    }
}
