/*
 * Simulates the day's medications, one appointment and voice replies from in-memory data. today()
 * rebuilds a Today snapshot from the fixed three-dose plan and the mutable taken map. setTaken
 * changes that map and then calls today(). reset restores the starting state, in which only dose 1
 * is taken, at 08:05. The taken map is shared state with no synchronization.
 */
package ai.talrarix.kiosk

import java.util.Calendar

/**
 * Datos y respuestas de demostración, en memoria.
 */
object DemoData {

    /** Nombre de la persona en la demo. */
    const val NAME = "Carmen"

    /**
     * Volatile, so a change written on one thread is visible to threads reading the flag.
     */
    @Volatile
    var enabled: Boolean = false

    private data class Med(val id: Int, val name: String, val dose: String, val detail: String)

    /** Plan del día de la demo. */
    private val meds = listOf(
        Med(1, "", "08:00", "con el desayuno"),
        Med(2, "", "14:00", "con la comida"),
        Med(3, "", "21:00", "antes de dormir"),
    )

    /** Tomadas durante la sesión demo (id → "HH:mm"). Empieza con la primera hecha. */
    private val taken = mutableMapOf(1 to "08:05")

    /**
     * Parses HH:mm into minutes since midnight, so 14:00 gives 840; malformed text throws.
     */
    private fun minuteOf(hhmm: String): Int {
        val p = hhmm.split(":")
        return p[0].toInt() * 60 + p[1].toInt()
    }

    fun today(): Today {
        val now = Calendar.getInstance()
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        val allMeds = meds.map { m ->
            // Nombre genérico + detalle (el "con el desayuno").
            TodayMed(
                m.id, m.dose, "${m.id}@${m.dose}",
                name = TodayMed.genericLabel, label = TodayMed.genericLabel,
                detail = m.detail, time = m.dose,
                taken = taken.containsKey(m.id), takenTime = taken[m.id],
            )
        }
        val pending = allMeds.filter { !it.taken }

        // Próxima: la primera pendiente que toca dentro de la próxima hora.
        // Siguiente: la primera otra pendiente que aún no ha pasado.
        val next = pending.firstOrNull { minuteOf(it.time!!) <= nowMin + 60 }
        // At 13:30 (810), the limit is 870, so next is dose 2 (840), which is the first due within
        // the hour. Overdue pending doses also qualify. nextNext is dose 3, because 1260 > 810.
        val nextNext = pending.firstOrNull { it != next && minuteOf(it.time!!) > nowMin }

        // The appointment is always tomorrow at 10:30:00 local time. Milliseconds keep whatever
        // value the current instant had.
        val tomorrow = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 10)
            set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0)
        }.timeInMillis

        return Today(
            userName = NAME,
            connected = true,
            dayComplete = pending.isEmpty(),
            nextMed = next,
            nextNextMed = nextNext,
            allMeds = allMeds,
            appointments = listOf(
                TodayAppointment(tomorrow, "Dra. Ana Morales", video = true),
            ),
        )
    }

    /** Marca/desmarca una toma en demo y devuelve el día ya actualizado. */
    fun setTaken(medicationId: Int, taken: Boolean): Today {
        if (taken) {
            val c = Calendar.getInstance()
            // Stores the current wall-clock time zero-padded, so 9:05 becomes 09:05; marking again
            // overwrites the earlier time.
            this.taken[medicationId] = "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        } else this.taken.remove(medicationId)
        return today()
    }

    /** Respuesta de voz simulada con una plantilla traducida. */
    fun voice(text: String): TalrarixApi.VoiceReply {
        val ctx = KioskApp.getInstance()
        // Only the first 60 characters of the spoken text go into the reply template.
        val snippet = text.take(60)
        return TalrarixApi.VoiceReply("demo", ctx.getString(R.string.kv_demo_reply, snippet))
    }

    /** Vuelve la demo a su estado inicial. */
    fun reset() { taken.clear(); taken[1] = "08:05" }
}
