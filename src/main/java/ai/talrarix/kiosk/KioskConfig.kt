/*
 * Reads and writes the kiosk settings in the "kiosk" SharedPreferences. Every property goes
 * straight to the preferences, and every write is committed with apply, so two KioskConfig
 * instances always see the same values. The three contact slots are stored field by field; the
 * family loaded from the backend and the trusted numbers are stored as JSON arrays. The companion
 * holds the text and phone-number normalisation shared by the voice commands and the call code.
 */
package ai.talrarix.kiosk

import android.content.Context
import android.content.SharedPreferences
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Configuración del kiosco guardada en el propio dispositivo.
 *
 * Tres huecos de contacto, la familia cargada desde el servidor, los números de
 * confianza, el vínculo con Talrarix y los interruptores de cada función.
 */
class KioskConfig(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("kiosk", Context.MODE_PRIVATE)

    // ---- Vínculo y ajustes del asistente de instalación ----

    var deviceToken: String
        get() = prefs.getString("device_token", "") ?: ""
        set(value) = prefs.edit().putString("device_token", value).apply()

    /** Idioma de voz; se guarda como etiqueta BCP 47 ("es-ES"). */
    var voiceLocale: Locale
        get() = Locale.forLanguageTag(prefs.getString("voice_locale", null) ?: "es-ES")
        set(value) = prefs.edit().putString("voice_locale", value.toLanguageTag()).apply()

    /** País (código ISO, p. ej. "ES"); vacío hasta que se elige en la guía. */
    var country: String
        get() = prefs.getString("country", "") ?: ""
        set(value) = prefs.edit().putString("country", value).apply()

    /** Día ("yyyy-MM-dd") del último check-in respondido. */
    var lastCheckinDay: String
        get() = prefs.getString("last_checkin_day", "") ?: ""
        set(value) = prefs.edit().putString("last_checkin_day", value).apply()

    /** El QR de emergencia está puesto en la pantalla de bloqueo. */
    var lockPassportSet: Boolean
        get() = prefs.getBoolean("lock_passport", false)
        set(value) = prefs.edit().putBoolean("lock_passport", value).apply()

    // ---- Contactos ----

    /** Los tres huecos de contacto, vacíos incluidos. */
    val contacts: List<Contact> get() = (0 until SLOTS).map { contact(it) }

    fun contact(i: Int): Contact = Contact(
        prefs.getString("contact_name_$i", "") ?: "",
        prefs.getString("contact_phone_$i", "") ?: "",
    )

    fun setContact(i: Int, c: Contact) {
        prefs.edit()
            .putString("contact_name_$i", c.name)
            .putString("contact_phone_$i", c.phone)
            .apply()
    }

    /** ¿Se descuelgan solas las llamadas de este contacto? */
    fun isAutoAnswer(i: Int): Boolean = prefs.getBoolean("auto_answer_$i", false)

    fun setAutoAnswer(i: Int, on: Boolean) {
        prefs.edit().putBoolean("auto_answer_$i", on).apply()
    }

    /** Familia cargada desde el servidor. */
    var familyContacts: List<Contact>
        get() = readContacts("family_contacts")
        set(value) = prefs.edit().putString("family_contacts", writeContacts(value)).apply()

    /**
     * Todos los contactos a los que se puede llamar, en el orden de la cadena SOS:
     * primero los huecos configurados y después la familia. Se omite la familia
     * cuyo número ya está en un hueco, y la que no tiene ni número ni id.
     */
    val allContacts: List<Contact>
        get() {
            val slots = contacts.filter { it.isSet }
            val slotKeys = slots.map { phoneKey(it.phone) }.filter { it.isNotEmpty() }.toSet()
            val family = familyContacts.filter { f ->
                val key = phoneKey(f.phone)
                if (key.isEmpty()) f.id.isNotBlank() else key !in slotKeys
            }
            return slots + family
        }

    /** Números que pasan el filtro de llamadas sin ser contactos. */
    var trustedNumbers: List<Contact>
        get() = readContacts("trusted_numbers")
        set(value) = prefs.edit().putString("trusted_numbers", writeContacts(value)).apply()

    // ---- SOS y avisos ----

    var emergencyNumber: String
        get() = prefs.getString("emergency_number", "112") ?: "112"
        set(value) = prefs.edit().putString("emergency_number", value).apply()

    /** El SOS llama a emergencias (true) o solo a la familia (false). */
    var sosCallsEmergency: Boolean
        get() = prefs.getBoolean("sos_calls_emergency", true)
        set(value) = prefs.edit().putBoolean("sos_calls_emergency", value).apply()

    /** Nombre del grupo familiar de WhatsApp. */
    var familyGroupName: String
        get() = prefs.getString("family_group_name", "") ?: ""
        set(value) = prefs.edit().putString("family_group_name", value).apply()

    /** Número que recibe los avisos por WhatsApp y SMS. */
    var familyAlertNumber: String
        get() = prefs.getString("family_alert_number", "") ?: ""
        set(value) = prefs.edit().putString("family_alert_number", value).apply()

    /** Nombre de la persona que usa el kiosco. */
    var personName: String
        get() = prefs.getString("person_name", "") ?: ""
        set(value) = prefs.edit().putString("person_name", value).apply()

    /** Nombre del paciente vinculado en Talrarix. */
    var linkedPatientName: String
        get() = prefs.getString("linked_patient_name", "") ?: ""
        set(value) = prefs.edit().putString("linked_patient_name", value).apply()

    // ---- Vínculo con Talrarix ----

    /** Vinculado de verdad: hay token y no es la demo. */
    val isLinkedToTalrarix: Boolean get() = deviceToken.isNotBlank() && !demoMode

    fun linkToTalrarix(token: String, patientName: String) {
        prefs.edit()
            .putString("device_token", token)
            .putString("linked_patient_name", patientName)
            .putBoolean("subscription_expired", false)
            .apply()
    }

    /** Olvida el vínculo y todo lo que venía del servidor. */
    fun unlinkFromTalrarix() {
        prefs.edit()
            .putString("device_token", "")
            .putString("linked_patient_name", "")
            .putString("family_contacts", "[]")
            .putInt("settings_version", 0)
            .putString("settings_synced", "")
            .putBoolean("subscription_expired", false)
            .apply()
    }

    /** Momento (ms) en que la persona dio su consentimiento; 0 = aún no. */
    var elderConsentAt: Long
        get() = prefs.getLong("elder_consent_at", 0L)
        set(value) = prefs.edit().putLong("elder_consent_at", value).apply()

    var demoMode: Boolean
        get() = prefs.getBoolean("demo_mode", false)
        set(value) = prefs.edit().putBoolean("demo_mode", value).apply()

    var subscriptionExpired: Boolean
        get() = prefs.getBoolean("subscription_expired", false)
        set(value) = prefs.edit().putBoolean("subscription_expired", value).apply()

    var shareLocation: Boolean
        get() = prefs.getBoolean("share_location", false)
        set(value) = prefs.edit().putBoolean("share_location", value).apply()

    // ---- Vigilancia del dispositivo ----

    var deviceAlerts: Boolean
        get() = prefs.getBoolean("device_alerts", true)
        set(value) = prefs.edit().putBoolean("device_alerts", value).apply()

    var lowBatterySmsSent: Boolean
        get() = prefs.getBoolean("low_battery_sms_sent", false)
        set(value) = prefs.edit().putBoolean("low_battery_sms_sent", value).apply()

    var offlineSince: Long
        get() = prefs.getLong("offline_since", 0L)
        set(value) = prefs.edit().putLong("offline_since", value).apply()

    var offlineSmsSent: Boolean
        get() = prefs.getBoolean("offline_sms_sent", false)
        set(value) = prefs.edit().putBoolean("offline_sms_sent", value).apply()

    var lastSosAt: Long
        get() = prefs.getLong("last_sos_at", 0L)
        set(value) = prefs.edit().putLong("last_sos_at", value).apply()

    /** Recordatorio de medicación escrito a mano. */
    var medsReminder: String
        get() = prefs.getString("meds_reminder", "") ?: ""
        set(value) = prefs.edit().putString("meds_reminder", value).apply()

    // ---- Sincronización de ajustes ----

    var settingsVersion: Int
        get() = prefs.getInt("settings_version", 0)
        set(value) = prefs.edit().putInt("settings_version", value).apply()

    var settingsSynced: String
        get() = prefs.getString("settings_synced", "") ?: ""
        set(value) = prefs.edit().putString("settings_synced", value).apply()

    // ---- Interruptores de funciones ----

    var shakeSos: Boolean
        get() = prefs.getBoolean("shake_sos", false)
        set(value) = prefs.edit().putBoolean("shake_sos", value).apply()

    var fallDetection: Boolean
        get() = prefs.getBoolean("fall_detection", false)
        set(value) = prefs.edit().putBoolean("fall_detection", value).apply()

    var blockHiddenCalls: Boolean
        get() = prefs.getBoolean("block_hidden_calls", false)
        set(value) = prefs.edit().putBoolean("block_hidden_calls", value).apply()

    var onlyKnownCallers: Boolean
        get() = prefs.getBoolean("only_known_callers", false)
        set(value) = prefs.edit().putBoolean("only_known_callers", value).apply()

    var missedDoseSms: Boolean
        get() = prefs.getBoolean("missed_dose_sms", false)
        set(value) = prefs.edit().putBoolean("missed_dose_sms", value).apply()

    var morningGreeting: Boolean
        get() = prefs.getBoolean("morning_greeting", false)
        set(value) = prefs.edit().putBoolean("morning_greeting", value).apply()

    var nightMode: Boolean
        get() = prefs.getBoolean("night_mode", false)
        set(value) = prefs.edit().putBoolean("night_mode", value).apply()

    /**
     * A missing or unreadable array gives an empty list, and entries that are not objects are
     * dropped.
     */
    private fun readContacts(key: String): List<Contact> {
        val arr = try { JSONArray(prefs.getString(key, "[]") ?: "[]") } catch (e: Exception) {
            return emptyList()
        }
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Contact(o.optString("name"), o.optString("phone"), o.optString("id"), o.optString("relation"))
        }
    }

    private fun writeContacts(list: List<Contact>): String {
        val arr = JSONArray()
        for (c in list) {
            arr.put(
                JSONObject()
                    .put("name", c.name)
                    .put("phone", c.phone)
                    .put("id", c.id)
                    .put("relation", c.relation),
            )
        }
        return arr.toString()
    }

    companion object {
        const val SLOTS = 3

        private val MARKS = Regex("\\p{Mn}+")
        private val OTHER = Regex("[^\\p{L}\\p{Nd}]+")

        /**
         * Forma normalizada para comparar frases: minúsculas, sin tildes y sin
         * signos, con un solo espacio entre palabras ("¿Me he caído?" → "me he caido").
         *
         * Apostrophes (' ’ ‘ `) separate words like any other sign, so "I've fallen" gives
         * "i ve fallen" and "c'est tout" gives "c est tout", the form VoiceWords writes its phrases
         * in. Letters of any script are kept, so Arabic text only loses its diacritics.
         */
        fun normalize(text: String): String {
            val noAccents = Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
                .replace(MARKS, "")
            return noAccents.replace(OTHER, " ").trim()
        }

        /**
         * Clave para comparar teléfonos: los nueve últimos dígitos, de modo que
         * "+34 600 11 22 33" y "600112233" coinciden. "" si no hay dígitos.
         */
        fun phoneKey(number: String?): String {
            if (number.isNullOrBlank()) return ""
            return number.filter { it.isDigit() }.takeLast(9)
        }
    }
}
