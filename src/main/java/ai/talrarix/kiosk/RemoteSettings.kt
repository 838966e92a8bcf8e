/*
 * Builds a JSON snapshot of the kiosk configuration and reconciles it with the server copy through
 * TalrarixApi, using a version number. sync compares the snapshot string with the stored
 * settingsSynced marker to detect local edits, then either fetches or pushes. When the server
 * state prevails, it is written back through apply. settingsVersion and settingsSynced on
 * KioskConfig carry state between passes.
 */
package ai.talrarix.kiosk

import org.json.JSONArray
import org.json.JSONObject

/**
 * Syncs the kiosk settings (contacts, trusted numbers, call filter and feature
 * switches) with the server copy.
 */
object RemoteSettings {

    /**
     * Always writes three contact slots, names cut to 40 characters and phones to 25. A slot with
     * a blank phone gets an empty name, so an unused slot always snapshots the same way. sync
     * compares this output as a string, so any change in what is written here makes the next pass
     * push.
     */
    fun snapshot(config: KioskConfig): JSONObject {
        val contacts = JSONArray()
        for (i in 0 until KioskConfig.SLOTS) {
            val k = config.contact(i)
            contacts.put(
                JSONObject()
                    .put("name", if (k.phone.isBlank()) "" else k.name.take(40))
                    .put("phone", k.phone.take(25))
                    .put("auto_answer", config.isAutoAnswer(i)),
            )
        }
        val trusted = JSONArray()
        for (k in config.trustedNumbers) {
            trusted.put(JSONObject().put("name", k.name.take(40)).put("phone", k.phone.take(25)))
        }
        // If both flags are set, the result is "known", which matches apply setting both flags for
        // "known".
        val filter = when {
            config.onlyKnownCallers -> "known"
            config.blockHiddenCalls -> "hidden"
            else -> "off"
        }
        return JSONObject()
            .put("contacts", contacts)
            .put("trusted", trusted)
            .put("shake_sos", config.shakeSos)
            .put("fall_detection", config.fallDetection)
            .put("call_filter", filter)
            .put("sos_calls_emergency", config.sosCallsEmergency)
            .put("missed_dose_sms", config.missedDoseSms)
            .put("morning_greeting", config.morningGreeting)
            .put("night_mode", config.nightMode)
    }

    /**
     * Writes the server settings into [config]. Returns true only when
     * [keepLocalPhones] is set and a server contact found no free slot.
     *
     * @param keepLocalPhones when true, existing local contacts are kept and server
     * contacts with new numbers only fill the empty slots.
     */
    fun apply(config: KioskConfig, data: JSONObject, keepLocalPhones: Boolean = false): Boolean {
        var contactsDropped = false
        val contacts = data.optJSONArray("contacts")
        if (contacts != null) {
            if (keepLocalPhones) {
                // Numbers already on the device, compared by their last digits.
                val phones = (0 until KioskConfig.SLOTS)
                    .map { digits(config.contact(it).phone) }
                    .filter { it.isNotEmpty() }
                    .toMutableSet()
                for (i in 0 until contacts.length()) {
                    val src = contacts.optJSONObject(i) ?: continue
                    val ph = src.optString("phone")
                    // Skips blank phones and numbers already present, including ones added earlier
                    // in this loop, so duplicates in the server list fill at most one slot.
                    if (ph.isBlank() || digits(ph) in phones) continue
                    val free = (0 until KioskConfig.SLOTS).firstOrNull { config.contact(it).phone.isBlank() }
                    if (free == null) {
                        // All slots are taken; the remaining server contacts are dropped.
                        contactsDropped = true
                        break
                    }
                    config.setContact(
                        free,
                        Contact(
                            src.optString("name"),
                            ph,
                        ),
                    )
                    config.setAutoAnswer(free, src.optBoolean("auto_answer", false))
                    phones += digits(ph)
                }
            } else {
                // Server entries beyond the third are ignored. Slots past the server list's
                // length, or whose entry is not an object, keep their local contact.
                val n = minOf(contacts.length(), KioskConfig.SLOTS)
                for (i in 0 until n) {
                    val src = contacts.optJSONObject(i) ?: continue
                    val k = Contact(src.optString("name"), src.optString("phone"))
                    config.setContact(i, k)
                    config.setAutoAnswer(i, src.optBoolean("auto_answer", false))
                }
            }
        }
        val trusted = data.optJSONArray("trusted")
        if (trusted != null) {
            // Replaces the whole list and drops non-object entries; an empty array clears it.
            config.trustedNumbers = (0 until trusted.length()).mapNotNull { i ->
                val o = trusted.optJSONObject(i) ?: return@mapNotNull null
                Contact(o.optString("name"), o.optString("phone"))
            }
        }
        // Keys missing from the server data leave the local value unchanged.
        if (data.has("shake_sos")) config.shakeSos = data.optBoolean("shake_sos")
        if (data.has("fall_detection")) config.fallDetection = data.optBoolean("fall_detection")
        // A missing or unknown call_filter gives "" or a value that matches no branch, leaving
        // both flags as they are.
        when (data.optString("call_filter")) {
            "known" -> { config.blockHiddenCalls = true; config.onlyKnownCallers = true }
            "hidden" -> { config.blockHiddenCalls = true; config.onlyKnownCallers = false }
            "off" -> { config.blockHiddenCalls = false; config.onlyKnownCallers = false }
        }
        if (data.has("sos_calls_emergency")) config.sosCallsEmergency = data.optBoolean("sos_calls_emergency")
        if (data.has("missed_dose_sms")) config.missedDoseSms = data.optBoolean("missed_dose_sms")
        if (data.has("morning_greeting")) config.morningGreeting = data.optBoolean("morning_greeting")
        if (data.has("night_mode")) config.nightMode = data.optBoolean("night_mode")
        return contactsDropped
    }

    /**
     * For example, "+49 170 1234567" and "0170 1234567" both reduce to "701234567" and count as
     * the same number. Inputs with fewer than nine digits are kept whole.
     */
    private fun digits(s: String) = s.filter { it.isDigit() }.takeLast(9)

    /** Runs one sync pass; returns true when the server settings were applied locally. */
    fun sync(config: KioskConfig): Boolean {
        val token = config.deviceToken
        if (token.isBlank() || config.demoMode) return false
        val local = snapshot(config).toString()
        // Change since the last successful sync → push unconditionally.
        val changedLocally = config.settingsSynced != local
        // A GET is used only when nothing changed and a version is known. Version 0 always pushes,
        // sending the version the device last saw.
        val resp = if (!changedLocally && config.settingsVersion != 0) {
            TalrarixApi.settingsGet(token)
        } else {
            TalrarixApi.settingsPut(token, config.settingsVersion, JSONObject(local))
        } ?: return false
        val serverVersion = resp.optInt("version", 0)
        val data = resp.optJSONObject("data") ?: return false
        // A zero or missing version ends the pass without recording anything, so the next pass
        // repeats the same request.
        if (serverVersion == 0) return false
        if (serverVersion == config.settingsVersion && !resp.optBoolean("conflict")) {
            config.settingsSynced = local
            return false
        }
        // The server state wins on a conflict, or when nothing changed locally and
        // the server has a newer version.
        val serverWins = resp.optBoolean("conflict") || (!changedLocally && serverVersion > config.settingsVersion)
        // On the first sync on this device the local contacts are kept and merged.
        val preserveLocal = serverWins && config.settingsVersion == 0
        val contactsDropped = if (serverWins) {
            apply(config, data, keepLocalPhones = preserveLocal)
        } else false
        // The server version is adopted even when nothing was applied, e.g. after a push that
        // moved the server from 4 to 5.
        config.settingsVersion = serverVersion
        // After a complete merge the synced marker is cleared so the merged
        // state is pushed on the next sync.
        config.settingsSynced = when {
            preserveLocal && !contactsDropped -> ""
            // The marker is taken from the updated config, so the next pass sees no local change
            // and fetches with GET.
            serverWins -> snapshot(config).toString()
            else -> local
        }
        return serverWins
    }
}
