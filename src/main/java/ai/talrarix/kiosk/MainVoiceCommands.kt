/*
 * Routes recognized speech on the kiosk. Each phrase is normalized and checked for an emergency
 * first, with an echo filter and a two-step confirmation, and then for a wake phrase that opens a
 * 10 s awake window. Awake phrases go through a fixed-priority chain in handleAwakeCommand.
 * rememberSpoken fills spokenRecently and spokenAt, which isOwnEcho reads. The emergency, wake and
 * stop paths set voiceSosAskedAt, awakeUntil and doctorConversationUntil. talrarixSpans finds tokens,
 * or joined token pairs, that closeToTalrarix accepts, and withoutTalrarixName removes those tokens.
 */
package ai.talrarix.kiosk

import android.os.SystemClock
import android.text.format.DateFormat
import android.view.View
import java.text.SimpleDateFormat
import java.util.Calendar

fun MainActivity.isVoiceEmergency(cmd: String): Boolean {
    // Keeps every emergency word that appears as a whole word in the command.
    val emergencyWords = voiceWords.emergency.filter { containsWord(cmd, it) }
    if (emergencyWords.isEmpty()) return false
    // "ayuda/help/aide" pueden ser SOS directo ("ayuda", "pedir ayuda") o
    // contacto ("pedir ayuda a alguien"). "Ayuda a ..." no es emergencia.
    val onlyContextual = emergencyWords.all { w -> listOf("ayuda", "help", "aide").any { w.contains(it) } }
    // If every matched word is a help word and HELP_WITH also matches, the phrase is not an
    // emergency. A lone help word, or any other emergency word, still counts.
    return !(onlyContextual && MainActivity.HELP_WITH.containsMatchIn(cmd))
}


// ---- Filtro de eco ------------------------------------------------------------

// El TTS puede dejar cola. Aquí descartamos solo las frases que
// suenan a lo que el kiosco acaba de decir.
fun MainActivity.rememberSpoken(text: String) {
    val now = SystemClock.elapsedRealtime()
    // Text is appended only while the previous utterance is under 30 s old, otherwise the buffer
    // restarts. Each new utterance resets the clock, so back-to-back speech can keep older text in
    // the buffer.
    spokenRecently = (if (now - spokenAt < 30_000) "$spokenRecently " else "") +
        KioskConfig.normalize(text)
    spokenAt = now
}

fun MainActivity.isOwnEcho(cmd: String): Boolean {
    // Nothing counts as echo once 30 s have passed since the kiosk last spoke.
    if (SystemClock.elapsedRealtime() - spokenAt >= 30_000) return false
    val words = cmd.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }
    // Phrases of one or two words are never treated as echo, so short replies always get through.
    if (words.size < 3) return false
    val spoken = spokenRecently.split(Regex("[^\\p{L}\\p{N}]+")).toSet()
    val seen = words.count { it in spoken }
    // At least 80% of the heard words must appear in recent speech. With 5 words, 4 must match.
    // With 3 words, all 3 must match, since 2 is below 2.4.
    return seen >= words.size * 0.8
}

fun MainActivity.processVoiceCommand(rawText: String, explicit: Boolean = false) {
    val cmd = KioskConfig.normalize(rawText)

    // 0) EMERGENCIA: se oye siempre, aunque no haya despertado.
    //    Antes de arrancar se pide confirmación y luego empieza una cuenta
    //    atrás de 10 s.
    if (isVoiceEmergency(cmd)) {
        // Lo oído mientras el kiosco habla, o el eco de lo que acaba de
        // decir, se ignora. Fuera de una conversación con el doctor la
        // primera vez se pide confirmación; si se repite en 40 s, arranca.
        val likelyFalse =
            !explicit && (kioskTalking() || isOwnEcho(cmd) || justSaid(cmd))
        if (likelyFalse) return
        if (!explicit && !inDoctorConversation()) {
            val now = SystemClock.elapsedRealtime()
            // La segunda vez, en firme: no hacerle repetir.
            if (voiceSosAskedAt == 0L || now - voiceSosAskedAt > 40_000L) {
                voiceSosAskedAt = now
                speak(getString(R.string.kv_sos_voice_confirm))
                return
            }
        }
        // Clearing the timestamp means the next emergency needs confirmation again.
        voiceSosAskedAt = 0L
        logActivity("voice")
        showSosCountdown(seconds = 10)
        return
    }

    // 1) Despertar: un nombre de IA, un saludo solo o saludo + nombre
    //    ("hola talrarix").
    val detectedAi = saysTalrarixName(cmd)
    val greetTokens = cmd.split(Regex("\\s+")).filter { it.isNotBlank() }
    // A lone greeting is one or two tokens, all of them greetings.
    val detectedGreeting = greetTokens.isNotEmpty() && greetTokens.size <= 2 &&
        greetTokens.all { it in voiceWords.greetings }
    // Only the first two tokens are checked for greeting plus assistant name. Later words do not
    // affect the match.
    val greetingWithName = greetTokens.size >= 2 &&
        greetTokens[0] in voiceWords.greetings &&
        greetTokens[1] in voiceWords.assistantNames
    val addressedToKiosk = detectedAi || detectedGreeting || greetingWithName

    if (explicit || addressedToKiosk || isAwake) {
        logActivity("voice")
        // Every accepted phrase pushes the awake window to 10 s from now.
        awakeUntil = SystemClock.elapsedRealtime() + 10_000L
        if (addressedToKiosk) {
            // Quita los nombres de IA y saludos conocidos y deja solo lo
            // que pidió.
            var rest = withoutTalrarixName(cmd)
            // Longer words are removed first, so a name that contains a shorter listed word is
            // removed whole and leaves no fragment.
            voiceWords.talrarixNames.plus(voiceWords.assistantNames).plus(voiceWords.greetings)
                .sortedByDescending { it.length }
                .forEach { rest = rest.replace(Regex("\\b${Regex.escape(it)}\\b"), " ") }
            rest = rest.replace(Regex("\\s+"), " ").trim()
            if (canUseRealtime()) {
                // Pedirle al doctor en la misma frase ("Talrarix, cuenta un
                // chiste") o dejar que pregunte qué.
                startRealtime(firstUserText = rest.takeIf { it.split(" ").count { w -> w.isNotBlank() } >= 2 })
                return
            }
            if (rest.isEmpty()) {
                val hello = getString(R.string.kv_doctor_hello)
                if (hasDoctor()) speakDoctor(hello) else speak(hello)
                return
            }
            handleAwakeCommand(rest, rawText, explicit)
            return
        }
        // When awake or explicit but not addressed, the whole command goes on unchanged.
        handleAwakeCommand(cmd, rawText, explicit)
        return
    }

    // 2) Sin palabra de activación: no obedecer, salvo si el panel de medicación
    //    está visible y se pregunta por la medicación.
    if (reminderPanel.visibility != View.VISIBLE) return
    if ((config.isLinkedToTalrarix || config.demoMode) && isMedicationCommand(cmd)) {
        logActivity("voice")
        askTalrarix(rawText)
    }
}


// ---- El nombre de la IA, suene como suene que pida --------------------------

// Secuencias de tokens que corresponden a un nombre de IA.
fun MainActivity.talrarixSpans(cmd: String): List<IntRange> {
    val tokens = cmd.split(" ").filter { it.isNotBlank() }
    val spans = mutableListOf<IntRange>()
    var i = 0
    while (i < tokens.size) {
        // The joined pair is tested before the single token. For tokens "mi", "vor", "hora",
        // "talrarix" is checked first, and if closeToTalrarix accepts it the span is 0..1 and scanning
        // resumes at index 2.
        val pair = if (i + 1 < tokens.size) "${tokens[i]}${tokens[i + 1]}" else null
        when {
            pair != null && closeToTalrarix(pair) -> { spans.add(i..i + 1); i += 2 }
            closeToTalrarix(tokens[i]) -> { spans.add(i..i); i += 1 }
            else -> i += 1
        }
    }
    return spans
}

fun MainActivity.withoutTalrarixName(cmd: String): String {
    val tokens = cmd.split(" ").filter { it.isNotBlank() }
    // talrarixSpans splits the text the same way, so the span indexes line up with these tokens.
    val remove = talrarixSpans(cmd).flatMap { it.toList() }.toSet()
    return tokens.filterIndexed { idx, _ -> idx !in remove }.joinToString(" ")
}

// Distancia de Levenshtein básica.
fun MainActivity.editDistance(a: String, b: String): Int {
    // A single row holds the distances from the current prefix of a to each prefix of b. prev
    // carries the diagonal value from the row above. Example: "kitten" against "sitting" gives 3.
    val dp = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
        var prev = dp[0]
        dp[0] = i
        for (j in 1..b.length) {
            val tmp = dp[j]
            dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1)
            prev = tmp
        }
    }
    return dp[b.length]
}


// ---- Comandos (después de la palabra de activación) --------------------------

fun MainActivity.handleAwakeCommand(cmd: String, rawText: String, explicit: Boolean) {
    val w = voiceWords

    // Orden de parar: dormir y cortar lo que se esté diciendo.
    if (isStopRequest(cmd)) {
        // Stopping clears both the awake and doctor windows and cuts off speech without saying
        // goodbye.
        awakeUntil = 0L
        doctorConversationUntil = 0L
        doctorView.listening = false
        stopTalkingNow()
        return
    }
    // Despedida: solo en una frase corta o si es la despedida sola;
    // "adiós" dentro de una pregunta larga no basta para apagar el doctor.
    if ((w.bye.any { containsWord(cmd, it) } && cmd.split(" ").size <= 4) || isByeAlone(cmd)) {
        awakeUntil = 0L
        doctorConversationUntil = 0L
        doctorView.listening = false
        speak(getString(R.string.kv_bye))
        return
    }

    // Medicación: con la cuenta vinculada o en la demo, la pregunta va a Talrarix.
    if ((config.isLinkedToTalrarix || config.demoMode) && isMedicationCommand(cmd)) {
        askTalrarix(rawText)
        return
    }

    // ¿Se nombró a Talrarix en lo dicho?
    val wantsOfficialTalrarix = w.talrarixNames.any { KioskConfig.normalize(rawText).contains(it) }

    // En conversación con el doctor, todo va a él salvo una orden de llamada.
    if (inDoctorConversation() && !containsAnyWord(cmd, *w.call.toTypedArray())) {
        askDoctor(rawText)
        return
    }

    // 3) Llamar a un familiar por voz, por su nombre o por sus variantes.
    val contacts = config.contacts
    // voiceWords.contacts is read with the same index as config.contacts, and the first contact
    // whose name or variant matches wins.
    val familyIndex = contacts.indices.firstOrNull { idx ->
        val name = KioskConfig.normalize(contacts[idx].name)
        containsWord(cmd, name) || voiceWords.contacts[idx].any { containsWord(cmd, it) }
    }
    if (familyIndex != null) {
        callFamily(contacts[familyIndex])
        return
    }
    // The fallback name lookup only fires when a call verb is present.
    familyByName(cmd, requireCallVerb = true)?.let {
        callFamily(it)
        return
    }

    // 4) Abrir la app Talrarix oficial si se nombró a Talrarix.
    if (wantsOfficialTalrarix && containsAnyWord(cmd, *w.openApp.toTypedArray())) {
        speak(getString(R.string.kv_opening_app)); launchTalrarixApp(); return
    }

    // 5) WhatsApp de la familia.
    if (containsAnyWord(cmd, *w.whatsapp.toTypedArray())) {
        speak(getString(R.string.kv_opening_wa))
        launchFamilyWhatsApp()
        return
    }

    // 6) Cámara.
    if (containsAnyWord(cmd, *w.camera.toTypedArray()) || w.takePhoto.containsMatchIn(cmd)) {
        speak(getString(R.string.kv_opening_camera))
        openCamera()
        return
    }

    // 7) Galería.
    if (containsAnyWord(cmd, *w.gallery.toTypedArray())) {
        speak(getString(R.string.kv_opening_photos))
        openGallery()
        return
    }

    // 8) Llamar a la familia (mostrar contactos para elegir a quién llamar).
    if (containsAnyWord(cmd, *w.call.toTypedArray())) {
        speak(getString(R.string.k_who_call))
        showContactsDialog()
        return
    }

    // 9) Hora / día — respeta el idioma elegido en la app, no el del sistema.
    if (containsAnyWord(cmd, *w.time.toTypedArray())) {
        val loc = config.voiceLocale
        val now = Calendar.getInstance().time
        val isEs = loc.language == "es"
        // Spanish always reads like "3 y 5" plus an AM/PM marker. Other languages follow the
        // device's 24-hour setting.
        val timeFormat = when {
            isEs -> "h 'y' m a"
            DateFormat.is24HourFormat(this) -> "H:mm"
            else -> "h:mm a"
        }
        val time = SimpleDateFormat(timeFormat, loc).format(now)
        // In Spanish this gives a date like "lunes 3 de marzo".
        val datePattern = if (isEs) "EEEE d 'de' MMMM" else longDatePattern(loc)
        val date = SimpleDateFormat(datePattern, loc).format(now)
        speak(getString(R.string.kv_time, time, date))
        return
    }

    // 10) Medicación de memoria.
    if (containsAnyWord(cmd, *w.meds.toTypedArray())) {
        val reminder = config.medsReminder
        // A blank stored reminder gives the no-reminders message.
        val msg = if (reminder.isNotBlank()) getString(R.string.kv_your_reminder, reminder)
        else getString(R.string.kv_no_reminders)
        speak(msg)
        return
    }

    // 11) Cualquier otra frase va al doctor si lo hay.
    if (hasDoctor()) { askDoctor(rawText); return }

    // No entendido, o falta vincular la cuenta para poder charlar.
    val msg = getString(
        if (config.isLinkedToTalrarix) R.string.kv_not_understood else R.string.kv_need_link_to_chat,
        contacts[0].name
    )
    speak(msg)
}

// ¿Lo dicho, sin el nombre de Talrarix, es una despedida suelta?
fun MainActivity.isByeAlone(said: String): Boolean {
    // Primero se limpia su nombre para que "talrarix duerme" llegue
    // exactamente como "duerme".
    var order = said.trim()
    // Only whole-word Talrarix names are removed, so "talrarix duerme" becomes "duerme".
    for (name in voiceWords.talrarixNames)
        order = order.replace(Regex("\\b${Regex.escape(name)}\\b"), " ")
    order = order.replace(Regex("\\s+"), " ").trim()
    // A phrase made only of the name is not a goodbye.
    if (order.isEmpty()) return false
    return order in voiceWords.byeAlone
}
