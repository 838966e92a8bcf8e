/*
 * Runs the kiosk's voice loop: speaking phrases, picking a listener (Vosk wake word and dictation,
 * cloud listening while awake, or Android's SpeechRecognizer), and running the live realtime
 * conversation with its tool calls. Every listen path ends in processVoiceCommand. Every result,
 * error, timeout or stop comes back through restartVoiceListeningWithDelay, which clears the
 * single voiceRestartHandler queue first, so at most one restart is pending. startListeningSafe
 * chooses the listener by checking kioskTalking, realtimeActive, isAwake with useCloudVoice,
 * dictation and useVosk, in that order. Shared MainActivity fields such as awakeUntil,
 * doctorConversationUntil, pendingSpeech and realtimeEndAfterSpeech are changed here from listener
 * callbacks.
 */
package ai.talrarix.kiosk

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import org.json.JSONObject

/**
 * The activity is passed as the init listener, so the engine reports its readiness back to
 * MainActivity; speak uses the engine only once isTtsReady is true.
 */
fun MainActivity.initTextToSpeech() {
    tts = TextToSpeech(this, this)
}

// Prueba variantes del idioma de voz (el configurado, su idioma genérico, es-ES y el
// del sistema) hasta que el motor TTS acepte una. El reconocedor usa siempre el
// idioma configurado.
fun MainActivity.applyVoiceLanguage() {
    // Candidates run from most to least specific; for a configured es-MX the tries are es-MX, es,
    // es-ES and then the device default.
    val candidates = listOf(
        config.voiceLocale,
        Locale(config.voiceLocale.language),
        Locale("es", "ES"),
        Locale.getDefault()
    )
    for (candidate in candidates) {
        val result = tts?.setLanguage(candidate) ?: TextToSpeech.ERROR
        // The first candidate that is neither missing data nor unsupported ends the search; if
        // every one is rejected, the loop simply runs out.
        if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
            break
        }
    }
    // speechIntent stays null until startVoiceEngine builds it, so before that only the TTS
    // language changes; later the intent is updated in place for the next startListening.
    speechIntent?.putExtra(RecognizerIntent.EXTRA_LANGUAGE, config.voiceLocale.toLanguageTag())
}

fun MainActivity.speak(text: String, urgent: Boolean = false) {
    // The urgent path drops any parked phrase and stops the realtime session, so the urgent text
    // plays now instead of waiting.
    if (urgent) {
        // Una urgencia interrumpe a Talrarix aunque esté hablando.
        pendingSpeech = null
        realtime?.stop()
    } else if (realtimeActive() || TalrarixWebActivity.isOpen()) {
        // Con la conversación en vivo o la web de Talrarix abiertas, la frase se guarda para después.
        pendingSpeech = text
        // Only the latest parked phrase is kept; a second non-urgent call overwrites the first,
        // and onEnded of the realtime session replays it.
        return
    }
    lastTouchAt = SystemClock.elapsedRealtime()   // el kiosco habla: el modo noche espera
    // All listening stops before playback so no recognizer hears the kiosk; reopening is left to
    // completion paths such as the doctor-audio callback below.
    stopVoiceEngine()
    // Si la frase ya está en caché, suena con la voz del doctor.
    if (hasDoctor() && doctorPlayer == null) {
        // The cache is tried only when no doctor clip is playing, and the lookup is keyed by the
        // exact text plus the language code.
        val doctorAudio = voiceCache.get(text, config.voiceLocale.language)
        if (doctorAudio != null) {
            tts?.stop()
            tvVoiceStatus.text = text
            // If playDoctorAudio returns false, control falls through to the TTS path, so the
            // phrase is still spoken; the trailing lambda runs when the clip ends and reopens
            // listening after 600 ms.
            if (playDoctorAudio(doctorAudio, text) {
                    restartVoiceListeningWithDelay(600)
                }
            ) {
                return
            }
        }
    }
    prefetchSpoken(text)
    // When TTS is not ready the phrase is dropped without sound, though prefetchSpoken has already
    // been called for it.
    if (isTtsReady) {
        rememberSpoken(text)
        tvVoiceStatus.text = text
        doctorView.cue(text)
        // Progress and length are reset for this phrase; subtitles reads progress through the
        // lambda, so it sees later updates and not the starting 0.
        phoneVoiceProgress = 0f
        phoneVoiceLength = text.length
        subtitles.start(text) { phoneVoiceProgress }
        talkRequestedAt = SystemClock.elapsedRealtime()
        // QUEUE_FLUSH discards anything still queued; every kiosk utterance shares this one id.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "TALRARIX_VOICE_UTTERANCE")
    }
}

fun MainActivity.startVoiceEngine() {
    // Nothing starts while the subscription overlay is shown.
    if (subscriptionOverlay != null) {
        return
    }
    isSpeechAvailableOnDevice = SpeechRecognizer.isRecognitionAvailable(this)

    // En español se prepara Vosk para la palabra de activación "Talrarix".
    if (config.voiceLocale.language == "es" && isVoicePermissionGranted) {
        // The prepare callback fires once the model is loaded and restarts listening after 300 ms,
        // unless a live conversation or SOS dialog is active.
        wakeWord.prepare {
            // Al cargar el modelo, se reabre la escucha si no hay conversación en vivo ni SOS abierto.
            if (!realtimeActive() && sosDialog == null) {
                restartVoiceListeningWithDelay(300)
            }
        }
        // When Vosk is usable this returns before the Android recognizer is created, so
        // speechIntent stays null on this path.
        if (useVosk()) {
            if (sosDialog == null) startListeningSafe()
            return
        }
    }

    // Without an on-device recognizer the status shows the press-to-talk hint and no listener
    // starts.
    if (!isSpeechAvailableOnDevice) {
        tvVoiceStatus.text = getString(R.string.kv_press_talk)
        return
    }

    // The recognizer, intent and listener are created once; later calls reuse them and only
    // restart listening.
    if (speechRecognizer == null) {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)

        // Partial results are requested because onPartialResults acts on emergencies mid-sentence;
        // up to three alternatives arrive but only the first is used.
        speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, config.voiceLocale.toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }

        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                // isListening is what startListeningSafe checks to avoid a second startListening
                // while a session is open.
                isListening = true
                tvVoiceStatus.text = getString(
                    if (isAwake) R.string.kv_doctor_listening else R.string.kv_listening
                )
            }
            override fun onBeginningOfSpeech() {
                voiceErrorStreak = 0
                doctorView.nod()  // el doctor asiente al oír voz
                // While awake, the onset of speech pushes the awake window to 10 s from now.
                if (isAwake) {
                    awakeUntil = SystemClock.elapsedRealtime() + 10_000L
                }
            }
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { isListening = false }

            override fun onError(error: Int) {
                isListening = false
                // No-match / timeout: silencio normal, se reinicia tras una pausa.
                if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    voiceErrorStreak = 0
                    restartVoiceListeningWithDelay(1000)
                } else {
                    // Error de audio: no hay micrófono disponible.
                    if (error == SpeechRecognizer.ERROR_AUDIO) {
                        tvVoiceStatus.text = getString(R.string.kv_no_mic)
                    }
                    // Error real: reintento con espera creciente, con tope de un minuto.
                    val backoff = (2_000L shl (voiceErrorStreak.coerceAtMost(5))).coerceAtMost(60_000L)
                    voiceErrorStreak++
                    restartVoiceListeningWithDelay(backoff)
                }
            }

            override fun onResults(results: Bundle?) {
                isListening = false
                voiceErrorStreak = 0
                // Only the top match is processed; a null or empty list skips processing.
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if (!matches.isNullOrEmpty()) {
                    processVoiceCommand(matches[0])
                }
                // A restart follows every final result, including empty ones.
                restartVoiceListeningWithDelay(700)
            }

            override fun onPartialResults(partialResults: Bundle?) {
                // Una urgencia se atiende en cuanto se oye, sin esperar al final de la frase.
                val partial = partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull() ?: return
                // The partial is normalized before the checks and passed on normalized; it is
                // ignored while the kiosk is talking or when justSaid(heard) is true.
                val heard = KioskConfig.normalize(partial)
                if (isVoiceEmergency(heard) && !kioskTalking() && !justSaid(heard)) {
                    speechRecognizer?.stopListening()
                    processVoiceCommand(heard)
                }
            }

            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
    }

    if (sosDialog == null) {
        startListeningSafe()
    }
}

fun MainActivity.startListeningSafe() {
    // Talrarix no se escucha a sí misma: mientras habla, se reintenta en breve.
    if (kioskTalking()) {
        restartVoiceListeningWithDelay(500)
        return
    }

    // En la conversación en vivo escucha el backend, no el reconocedor local.
    if (realtimeActive()) return

    // Despierta y con voz en la nube: la orden se escucha en la nube.
    if (isAwake && useCloudVoice()) {
        // Cloud listening takes priority over Vosk and the Android recognizer whenever the kiosk
        // is awake and cloud voice is allowed.
        startCloudListening()
        return
    }

    // Mientras se dicta con Vosk no se abre otro micrófono.
    if (wakeWord.isDictating) return
    // The dictation check above runs first, so a dictation already in progress is never restarted
    // by this branch.
    if (isAwake && useVosk()) {
        startVoskDictation()   // dictado de la orden tras oír "Talrarix"
        return
    }
    if (useVosk()) {
        // Con Vosk solo se escucha la palabra de activación; el reconocedor de Android queda parado.
        try {
            // A failing cancel is ignored; isListening is cleared either way because the Android
            // recognizer is not used on this path.
            speechRecognizer?.cancel()
        } catch (e: Exception) {
        }
        isListening = false
        // Beeps are unmuted because the muting only pairs with the Android recognizer's sessions.
        setBeepMuted(false)
        // start is called only when Vosk is not already listening, avoiding a second start; each
        // wake phrase heard goes straight to processVoiceCommand.
        if (!wakeWord.isListening) {
            wakeWord.start { heard -> processVoiceCommand(heard) }
        }
        tvVoiceStatus.text = getString(R.string.kv_listening)
        return
    }
    try {
        // This needs no open session and both objects built by startVoiceEngine; if either is
        // missing the call does nothing and schedules no retry.
        if (!isListening && speechRecognizer != null && speechIntent != null) {
            setBeepMuted(true)
            speechRecognizer?.startListening(speechIntent)
        }
    } catch (e: Exception) {
        setBeepMuted(false)
        restartVoiceListeningWithDelay(2000)
    }
}

// Silencia los pitidos de los streams de [MainActivity.beepStreams] mientras el reconocedor escucha.
fun MainActivity.setBeepMuted(mute: Boolean) {
    // The flag makes repeated calls no-ops, so mute and unmute are only applied on a change of
    // state.
    if (mute == beepMuted) return
    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    for (s in beepStreams) {
        try {
            // Flags 0 change the volume without showing any system volume UI.
            am.adjustStreamVolume(s, if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
        } catch (e: Exception) {
            // ignorado: el stream puede no existir.
        }
    }
    // The flag is updated even if some streams threw, since those errors are swallowed.
    beepMuted = mute
}

fun MainActivity.stopVoiceEngine() {
    // Pending restarts are cleared first, so no delayed restart can reopen the microphone after
    // this stop.
    voiceRestartHandler.removeCallbacksAndMessages(null)
    cloudListener.cancel()   // corta la escucha en la nube
    wakeWord.stop()   // apaga el wake-word de Vosk si estaba en marcha
    try {
        speechRecognizer?.stopListening()
        speechRecognizer?.cancel()
    } catch (e: Exception) {
    }
    isListening = false
    // Beeps are restored because no recognizer session remains.
    setBeepMuted(false)
}

fun MainActivity.restartVoiceListeningWithDelay(delayMs: Long) {
    // Cancel-then-post means the latest call wins: a 1000 ms restart followed by a 600 ms one
    // leaves only the 600 ms restart.
    voiceRestartHandler.removeCallbacksAndMessages(null)
    voiceRestartHandler.postDelayed({
        // Mientras Talrarix habla no se reabre el micrófono: se reintenta en breve.
        if (kioskTalking()) {
            restartVoiceListeningWithDelay(500)
            return@postDelayed
        }
        // Solo con permiso, algún reconocedor disponible y ningún SOS abierto.
        if (!awaitingTalrarix &&
            isVoicePermissionGranted &&
            (isSpeechAvailableOnDevice || useVosk() || (isAwake && useCloudVoice())) &&
            sosDialog == null) {
            startListeningSafe()
        }
    }, delayMs)
}

/** Dictado de la orden con Vosk tras oír "Talrarix"; la ventana de escucha va de 5 s a 14 s. */
fun MainActivity.startVoskDictation() {
    // The Android recognizer and cloud listener are shut first so Vosk is the only listener on the
    // microphone.
    try { speechRecognizer?.cancel() } catch (e: Exception) {}
    cloudListener.cancel()
    isListening = true
    setBeepMuted(false)
    val now = SystemClock.elapsedRealtime()
    // Example: awakeUntil 8 s ahead gives 8000 ms; an expired window gives a negative value and
    // the 5000 ms floor; a doctor conversation 30 s ahead is capped to 14 000 ms.
    val listenMs = maxOf(5_000L, maxOf(awakeUntil, if (inDoctorConversation()) doctorConversationUntil else 0L) - now).coerceAtMost(14_000L)
    tvVoiceStatus.text = getString(R.string.kv_doctor_listening)
    doctorView.listening = true
    var nodded = false
    // Each partial renews the awake window by 10 s and shows the text; nodded is captured by the
    // lambda so the nod happens once per dictation.
    wakeWord.dictate(listenMs, { partial ->
        // El doctor asiente una sola vez al empezar a oír la orden.
        if (!nodded) {
            nodded = true
            doctorView.nod()
        }
        awakeUntil = SystemClock.elapsedRealtime() + 10_000L
        tvVoiceStatus.text = partial
    }) { text ->
        isListening = false
        doctorView.listening = false
        if (!text.isNullOrBlank()) {
            awakeUntil = SystemClock.elapsedRealtime() + 10_000L
            // Non-blank text is processed with the second argument true, as cloud and typed
            // commands are, and the awake window is renewed first.
            processVoiceCommand(text, true)
            restartVoiceListeningWithDelay(700)
        } else {
            // Nada que entender: se cierra el turno y se vuelve a esperar "Talrarix".
            awakeUntil = 0L
            doctorConversationUntil = 0L
            tvVoiceStatus.text = getString(R.string.kv_listening)
            // Null and blank are told apart: null waits 2000 ms before restarting, blank only 300
            // ms.
            restartVoiceListeningWithDelay(if (text == null) 2000L else 300L)
        }
    }
}

// Escucha la orden en la nube mientras Talrarix está despierta; la ventana va de 4 s a 12 s.
fun MainActivity.startCloudListening() {
    // The isRunning guard prevents a second overlapping cloud request.
    if (cloudListener.isRunning) return
    try { speechRecognizer?.cancel() } catch (e: Exception) {}
    isListening = false
    val now = SystemClock.elapsedRealtime()
    // Same formula as dictation with other bounds: an expired window gives 4000 ms, a conversation
    // 20 s ahead is capped to 12 000 ms.
    val listenMs = maxOf(4_000L, maxOf(awakeUntil, if (inDoctorConversation()) doctorConversationUntil else 0L) - now).coerceAtMost(12_000L)
    tvVoiceStatus.text = getString(R.string.kv_doctor_listening)
    doctorView.listening = true
    // The fourth argument runs when speech is heard and renews the awake window; the fifth
    // receives the final text, where null and blank are handled differently.
    cloudListener.listen(
        config.deviceToken,
        config.voiceLocale.language,
        listenMs,
        { doctorView.nod(); awakeUntil = SystemClock.elapsedRealtime() + 10_000L },
        { text ->
            when {
                text == null -> {
                    // Nube no disponible: durante 5 min no se vuelve a usar.
                    cloudVoiceOffUntil = SystemClock.elapsedRealtime() + 5 * 60_000L
                    restartVoiceListeningWithDelay(300)
                }
                text.isBlank() -> {
                    // No se entendió nada: se cierra el turno.
                    awakeUntil = 0L
                    doctorConversationUntil = 0L
                    doctorView.listening = false
                    tvVoiceStatus.text = getString(R.string.kv_listening)
                    restartVoiceListeningWithDelay(300)
                }
                else -> {
                    awakeUntil = SystemClock.elapsedRealtime() + 10_000L
                    processVoiceCommand(text, true)
                    restartVoiceListeningWithDelay(700)
                }
            }
        }
    )
}

/** Conversación en vivo con Talrarix. [firstUserText] es lo que ya se dijo antes de conectar, si hay algo. */
fun MainActivity.startRealtime(firstUserText: String?) {
    // A second start is ignored; radio, microphone, doctor audio and TTS are all released before
    // connecting.
    if (realtimeActive()) return
    stopBuiltInRadio()
    stopVoiceEngine()       // suelta el micro
    releaseDoctorAudio()    // suelta el audio del doctor
    tts?.stop()
    hideNightMode()
    awaitingTalrarix = false
    realtimeEndAfterSpeech = false
    doctorView.thinking = true
    tvVoiceStatus.text = getString(R.string.kv_rt_connecting)
    logActivity("voice")

    // A blank first name becomes "-" in the greeting instruction.
    val greetingInstr = getString(R.string.kv_rt_greeting_instr, firstName().ifBlank { "-" })
    val rt = RealtimeVoice(this, object : RealtimeVoice.Listener {
        override fun onConnected() {
            doctorView.thinking = false
            doctorView.listening = true
            tvVoiceStatus.text = getString(R.string.kv_rt_listening)
            showTalkAsEnd(true)
        }
        override fun onUserSpeaking() {
            doctorView.listening = true
            doctorView.nod()
        }
        override fun onAssistantSpeaking(speaking: Boolean) {
            doctorView.talking = speaking
            doctorView.listening = !speaking
            tvVoiceStatus.text = getString(if (speaking) R.string.kv_rt_speaking else R.string.kv_rt_listening)
            setTalkState(if (speaking) MainActivity.TalkState.SPEAKING else MainActivity.TalkState.LISTENING)
            // lastTouchAt is refreshed each time the assistant starts speaking.
            if (speaking) lastTouchAt = SystemClock.elapsedRealtime()
            // Cuando Talrarix termina de despedirse, cuelgo.
            if (!speaking && realtimeEndAfterSpeech) realtime?.stop()
        }
        override fun onAssistantText(text: String, done: Boolean) {
            // Only completed, non-blank assistant texts are stored; unfinished ones are ignored.
            if (done && text.isNotBlank()) rememberTurn("assistant", text)
        }
        override fun onUserText(text: String) {
            rememberTurn("user", text)
            val heard = KioskConfig.normalize(text)
            // Pedir parar cuelga en el acto.
            if (isStopRequest(heard)) {
                realtime?.stop()
                return
            }
            // Solo despedidas CORTAS: una frase larga con "adiós" no pone el punto final.
            val isBye = (heard.split(" ").size <= 6 && voiceWords.bye.any { containsWord(heard, it) }) ||
                isByeAlone(heard)
            if (isBye) {
                // Talrarix se despide y se cuelga al terminar de hablar.
                realtimeEndAfterSpeech = true
                realtime?.sayGoodbye(getString(R.string.kv_rt_goodbye_instr))
                // A 6 s backup hangs up if the end of the goodbye audio never arrives.
                sosHandler.postDelayed({
                    if (realtimeEndAfterSpeech) realtime?.stop()
                }, 6000L)  // red de seguridad
            } else if (heard.split(" ").size <= 12 && isVoiceEmergency(heard)) {
                showSosCountdown(10)
            }
        }
        override fun onTool(name: String, args: JSONObject, reply: (String) -> Unit) {
            handleRealtimeTool(name, args, reply)
        }
        override fun onEnded(failed: Boolean) {
            // The current session is captured before clearing; it is null if onEnded fires before
            // realtime = rt is assigned, and that case is treated like a normal end.
            val endedVoice = realtime
            realtime = null
            realtimeEndAfterSpeech = false
            showTalkAsEnd(false)
            // The deferred action runs 300 ms after hanging up and is cleared so it runs only
            // once.
            realtimeAfterEnd?.let { act ->   // acción aplazada (abrir sección) tras colgar
                realtimeAfterEnd = null
                sosHandler.postDelayed({ act() }, 300)
            }
            doctorView.talking = false
            doctorView.thinking = false
            doctorView.listening = false
            awakeUntil = 0L
            doctorConversationUntil = 0L
            tvVoiceStatus.text = getString(R.string.kv_listening)
            // Lo que quedó pendiente durante la conversación se dice ahora, si no hay SOS ni caída.
            pendingSpeech?.let { pending ->
                pendingSpeech = null
                sosHandler.postDelayed({
                    if (sosDialog == null && fallDialog == null) speak(pending)
                }, 900L)
            }
            // A normal end reopens listening; a failed session falls back to the doctor,
            // continuing with firstUserText when there is one.
            if (!failed || endedVoice == null || isFinishing) {
                restartVoiceListeningWithDelay(600)
            } else {
                // Se cortó por fallo: sigue el doctor con lo que ya se dijo, o saluda.
                awakeUntil = SystemClock.elapsedRealtime() + 10_000L
                if (firstUserText != null) askDoctor(firstUserText)
                else speakDoctor(getString(R.string.kv_doctor_hello))
            }
        }
    })
    // start is called before realtime is assigned, so callbacks fired during start see realtime as
    // null.
    rt.start(config.deviceToken, config.voiceLocale.language, greetingInstr, firstUserText)
    realtime = rt
}

// Ejecuta la función que el modelo pidió. Cada brazo responde con un string corto que la IA
// lee en voz alta.
fun MainActivity.handleRealtimeTool(name: String, args: JSONObject, reply: (String) -> Unit) {
    // Each branch answers through reply exactly once; the note-taking branches answer
    // asynchronously through viaTalrarix.
    when (name) {
        "anotar_toma" -> {
            // Anota la toma por la vía de voz con la frase de confirmación.
            val drug = args.optString("medicamento").trim()
            // A missing medicamento gives an empty name, still sent inside the confirmation
            // phrase.
            val speech = getString(R.string.kv_rt_took, drug).trim()
            viaTalrarix(this, speech, reply)
        }
        "anotar_medida" -> {
            // La medida se anota por la vía de voz con la frase que la describe.
            val tipo = args.optString("tipo")
            // Missing numbers default to NaN; tension needs valor2 and produces blank text without
            // it.
            val v1 = args.optDouble("valor1", Double.NaN)
            val v2 = args.optDouble("valor2", Double.NaN)
            val voiceText = when (tipo) {
                "tension" -> if (!v2.isNaN()) getString(R.string.kv_rt_bp, v1.fmtNum(), v2.fmtNum()) else ""
                "glucosa" -> getString(R.string.kv_rt_glucose, v1.fmtNum())
                "peso" -> getString(R.string.kv_rt_weight, v1.fmtNum())
                else -> ""
            }
            // Example: glucosa with no valor1 builds text but fails here on v1.isNaN(), so the
            // model is told to ask for the numbers.
            if (voiceText.isBlank() || v1.isNaN()) {
                reply("Faltan los números de la medida: pídeselos."); return
            }
            viaTalrarix(this, voiceText, reply)
        }
        "llamar_familiar" -> {
            // Busca el contacto por nombre o por sus palabras de voz; la llamada espera a que Talrarix se despida.
            val quien = KioskConfig.normalize(args.optString("quien"))
            var matchedIdx: Int? = null
            // The first configured contact wins whose normalized name is contained in quien or
            // whose voice words match; unset slots are skipped.
            for (i in config.contacts.indices) {
                if (!config.contacts[i].isSet) continue
                if (quien.contains(KioskConfig.normalize(config.contacts[i].name)) ||
                    (voiceWords.contacts.getOrNull(i) ?: emptyList()).any { containsWord(quien, it) }
                ) { matchedIdx = i; break }
            }
            var matchedContact: Contact? = null
            // The loaded family is searched only when no configured contact matched.
            if (matchedIdx == null) matchedContact = familyByName(quien)  // familia cargada también
            if (matchedContact != null) {
                reply("Llamando a ${matchedContact.name}. Despídete con una frase muy corta.")
                val target = matchedContact
                // The 3 s delay lets the model speak its short goodbye before the session is
                // stopped and the call starts.
                sosHandler.postDelayed({ realtime?.stop(); callFamily(target) }, 3000L)
            } else if (matchedIdx == null) {
                // No tengo ese contacto: digo a quién PUEDO llamar.
                val loaded = config.allContacts.joinToString(", ") { it.name }
                reply(if (loaded.isBlank())
                    "No tiene contactos guardados en la tableta."
                else
                    "No encuentro a esa persona. Sus contactos son: $loaded.")
            } else {
                reply("Llamando a ${config.contacts[matchedIdx].name}. Despídete con una frase muy corta.")
                val target = config.contacts[matchedIdx]
                sosHandler.postDelayed({ realtime?.stop(); callFamily(target) }, 3000L)
            }
        }
        "abrir_seccion" -> {
            // La sección se abre después de la despedida (onEnded), no durante la conversación.
            val act: (() -> Unit)? = when (args.optString("seccion")) {
                "whatsapp" -> { { launchFamilyWhatsApp() } }
                "familia" -> { { findViewById<View>(R.id.cardFamily)?.performClick() } }
                "mi_salud" -> { { openTalrarixSenior("salud") } }
                "juegos" -> { { openTalrarixSenior("juegos") } }
                "fotos" -> { { openMyPhotos() } }
                "medicamentos" -> { { findViewById<View>(R.id.tileHomeMeds)?.performClick() } }
                "citas" -> { { findViewById<View>(R.id.tileHomeAppts)?.performClick() } }
                else -> null
            }
            if (act == null) {
                reply("Esa parte no existe.")
            } else {
                // Si a los 6 s sigue pendiente el cierre, se corta la conversación.
                realtimeAfterEnd = act
                realtimeEndAfterSpeech = true
                reply("Abriéndolo. Dilo con una frase muy corta, por ejemplo «Ahora mismo te lo enseño».")
                sosHandler.postDelayed({
                    if (realtimeEndAfterSpeech) realtime?.stop()
                }, 6000L)
            }
        }
        "pedir_ayuda" -> {
            // La cuenta atrás del SOS arranca poco después de la respuesta.
            reply("Aviso de ayuda en marcha.")
            // The countdown starts 1.5 s later, after the reply.
            sosHandler.postDelayed({ showSosCountdown(10) }, 1500)
        }
        "terminar_conversacion" -> {
            // The hang-up normally happens in onAssistantSpeaking when the assistant falls silent;
            // the 8 s post is the backup.
            realtimeEndAfterSpeech = true
            reply("De acuerdo. Despídete con una frase muy corta.")
            // Red de seguridad: si el fin del audio de despedida no cuelga, a los 8 s se corta.
            sosHandler.postDelayed({
                if (realtimeEndAfterSpeech) realtime?.stop()
            }, 8000L)
        }
        else -> reply("Esa acción no está disponible.")
    }
}

private fun viaTalrarix(activity: MainActivity, confirmation: String, reply: (String) -> Unit) {
    // Any non-Ok result gives the fixed no-connection message; an Ok result with blank speech
    // becomes "Anotado.", and a medication_taken intent also refreshes today's view.
    TalrarixApi.voice(activity.config.deviceToken, confirmation, activity.config.voiceLocale.language) { res ->
        val speech = when (res) {
            is TalrarixApi.Result.Ok -> {
                if (res.value.intent == "medication_taken") activity.refreshToday(true)
                res.value.speech.ifBlank { "Anotado." }
            }
            else -> "No se ha podido anotar ahora mismo: no hay conexión con TALRARIX."
        }
        reply(speech)   // la IA lee la confirmación en voz alta
    }
}

/** 9.0 sin decimales, 5.5 se queda. */
private fun Double.fmtNum(): String = if (this == kotlin.math.floor(this)) this.toLong().toString() else this.toString()

/** Corta toda la voz que esté sonando y reabre la escucha poco después. */
fun MainActivity.stopTalkingNow() {
    // The realtime session, TTS and doctor audio are all stopped; pendingSpeech is left untouched,
    // and listening reopens after 1.5 s.
    realtime?.stop()
    try { tts?.stop() } catch (e: Exception) {}
    releaseDoctorAudio()
    tvVoiceStatus.text = getString(R.string.kv_stopped)
    restartVoiceListeningWithDelay(1500)
}

fun MainActivity.triggerSystemSpeechPrompt() {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, config.voiceLocale.toLanguageTag())
        putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.kv_prompt))
    }
    // REQ_SYSTEM_SPEECH identifies the result; if the launch fails, the simulator opens with the
    // diagnostic message.
    if (!launchExternalIntentForResult(intent, REQ_SYSTEM_SPEECH)) {
        showVoiceSimulatorDialog("No se pudo iniciar el servicio de voz del sistema. Usa este simulador para probar:")
    }
}

// Simulador de voz (botones + texto libre). Se abre si no arranca el reconocedor del sistema.
fun MainActivity.showVoiceSimulatorDialog(diagnosticMsg: String? = null) {
    // The layout is inflated with no parent because the dialog supplies the container.
    val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_voice_tester, null)
    val dialog = MaterialAlertDialogBuilder(this)
        .setView(dialogView)
        .create()

    val diagnosticView = dialogView.findViewById<TextView>(R.id.tvVoiceDiagnostic)
    diagnosticMsg?.let {
        diagnosticView.text = it
    }

    dialogView.findViewById<Button>(R.id.btnTriggerSystemMic).setOnClickListener {
        dialog.dismiss()
        triggerSystemSpeechPrompt()
    }

    // Each button feeds a fixed phrase to processVoiceCommand without the second argument, like
    // the Android recognizer path; custom text passes true, as dictation does.
    val testCases = mapOf(
        R.id.btnSimWake to "hola talrarix",
        R.id.btnSimSos to "ayuda emergencia",
        R.id.btnSimSon to "llama a mi hijo",
        R.id.btnSimDaughter to "llama a mi hija",
        R.id.btnSimApp to "abrir talrarix",
        R.id.btnSimPhotos to "ver fotos",
        R.id.btnSimTime to "que hora es",
        R.id.btnSimPills to "que pastillas me tocan"
    )

    for ((btnId, simulatedText) in testCases) {
        dialogView.findViewById<Button>(btnId).setOnClickListener {
            dialog.dismiss()
            processVoiceCommand(simulatedText)
        }
    }

    val etCustom = dialogView.findViewById<EditText>(R.id.etCustomVoice)
    dialogView.findViewById<Button>(R.id.btnSendCustomVoice).setOnClickListener {
        val text = etCustom.text.toString().trim()
        // Empty input leaves the dialog open and sends nothing.
        if (text.isNotEmpty()) {
            dialog.dismiss()
            processVoiceCommand(text, true)
        }
    }

    dialogView.findViewById<Button>(R.id.btnCloseVoiceTester).setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
}
