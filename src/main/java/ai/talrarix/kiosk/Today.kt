/*
 * Holds one snapshot of the person's day as the backend sends it: name, link state, the next two
 * doses, every dose of the day and the appointments. from reads the JSON once; missing keys give
 * empty text, false, null or an empty list, and entries that are not objects are skipped.
 */
package ai.talrarix.kiosk

import org.json.JSONArray
import org.json.JSONObject

/**
 * El día de hoy que muestra el kiosco: medicación y citas.
 */
data class Today(
    val userName: String,
    val connected: Boolean,
    val dayComplete: Boolean,
    /** Próxima toma pendiente; null si no hay. */
    val nextMed: TodayMed?,
    /** La toma que viene después de [nextMed]; null si no hay. */
    val nextNextMed: TodayMed?,
    val allMeds: List<TodayMed>,
    val appointments: List<TodayAppointment>,
) {

    companion object {
        fun from(json: JSONObject): Today = Today(
            userName = text(json, "user_name"),
            connected = json.optBoolean("connected"),
            dayComplete = json.optBoolean("day_complete"),
            nextMed = TodayMed.from(json.optJSONObject("next_med")),
            nextNextMed = TodayMed.from(json.optJSONObject("next_next_med")),
            allMeds = objects(json.optJSONArray("meds")).mapNotNull { TodayMed.from(it) },
            appointments = objects(json.optJSONArray("appointments")).map { o ->
                TodayAppointment(
                    startsAtMillis = o.optLong("starts_at_ms"),
                    doctor = text(o, "doctor"),
                    video = o.optBoolean("video"),
                    id = text(o, "id"),
                    kind = text(o, "kind").ifBlank { "talrarix" },
                    place = text(o, "place"),
                    address = text(o, "address"),
                    phone = text(o, "phone"),
                    reason = text(o, "reason"),
                    specialty = text(o, "specialty"),
                )
            },
        )

        /** A JSON null reads as "" rather than the text "null". */
        private fun text(o: JSONObject, key: String): String =
            if (o.isNull(key)) "" else o.optString(key)

        private fun objects(arr: JSONArray?): List<JSONObject> =
            (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }
    }
}
