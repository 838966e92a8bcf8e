package ai.talrarix.kiosk

/**
 * Cita de hoy que muestra el kiosco.
 */
data class TodayAppointment(
    val startsAtMillis: Long,
    val doctor: String,
    val video: Boolean,
    /** Identidad y detalle de la cita. `kind` = "talrarix" por defecto.
     *  place/address, phone/reason y specialty describen el centro y el motivo.
     *  Default "" = no declarado. */
    val id: String = "",
    val kind: String = "talrarix",
    val place: String = "",
    val address: String = "",
    val phone: String = "",
    val reason: String = "",
    val specialty: String = "",
)
