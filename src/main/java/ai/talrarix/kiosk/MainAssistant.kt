/*
 * Runs the kiosk's side of talking with Dr. Talrarix and of linking the kiosk to a TALRARIX account, all
 * as extension functions that share state held on MainActivity. A question goes out through
 * askDoctor, its answer streams back sentence by sentence into doctorLines, and each sentence's
 * natural-voice clip is fetched (through voiceCache) and played in order, with the phone's
 * text-to-speech as the fallback. doctorTurn is the shared generation counter: every asynchronous
 * callback compares the turn it captured with it and drops itself once a newer turn has begun. A
 * separate serial prefetch queue warms the voice cache ahead of time, and the linking dialogs
 * (consent, QR, six-digit code) all end in onLinkedToTalrarix.
 */
package ai.talrarix.kiosk

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.io.File

/**
 * Remembers one turn of the conversation with Dr. Talrarix, keeping only the last eight.
 */
fun MainActivity.rememberTurn(role: String, content: String) {
    // The oldest entries are dropped from the front, so after a ninth call the history holds turns
    // two through nine, and askDoctor sends it as the context.
    doctorHistory.addLast(role to content)
    while (doctorHistory.size > 8) {
        doctorHistory.removeFirst()
    }
}

/** Sends a question to Dr. Talrarix, streamed back sentence by sentence. */
fun MainActivity.askDoctor(question: String) {
    // Listening stops before the request so the microphone never picks up the answer. The
    // conversation window is held open without limit until the answer ends, because
    // doctorFinishedSpeaking (or an error branch) replaces the Long.MAX_VALUE.
    awaitingTalrarix = true
    stopVoiceEngine()
    doctorConversationUntil = Long.MAX_VALUE
    doctorView.listening = false
    doctorView.thinking = true
    tvVoiceStatus.text = getString(R.string.kv_doctor_thinking)
    logActivity("voice")

    // Starting a new turn makes every callback still pending from an older question compare
    // unequal and return, and the queues and flags are reset so that no leftover sentence plays.
    doctorTurn++
    val turn = doctorTurn
    doctorLines.clear()
    doctorSaid.clear()
    doctorSpeaking = false
    doctorStreamDone = false

    // Sentences stream in and play as soon as they're ready; if the streaming
    // endpoint isn't deployed yet, the brain still answers the old way.
    var streamed = false
    // The first lambda receives each sentence as it arrives. The second receives the final result
    // once, and its branches are checked in order.
    TalrarixApi.askStream(
        config.deviceToken,
        question,
        config.voiceLocale.language,
        doctorHistory.toList(),
        { sentence ->
            if (turn == doctorTurn) {
                // Recording that at least one sentence arrived decides the later branches: after a
                // partial stream, the 404 fallback and the unlinked and offline messages are
                // skipped, and what was received is played out instead.
                streamed = true
                queueDoctorLine(turn, sentence)
            }
        },
        { result ->
            if (turn != doctorTurn) return@askStream
            awaitingTalrarix = false
            // With the stream marked done, playNextDoctorLine can call doctorFinishedSpeaking once
            // the queue drains. An Ok that streamed no sentences therefore finishes straight away.
            doctorStreamDone = true
            when {
                result is TalrarixApi.Result.Ok -> {
                    rememberTurn("user", question)
                    rememberTurn("assistant", result.value)
                    // The history is saved only for a successful answer, which is result.value
                    // (the whole text).
                    playNextDoctorLine(turn)
                }
                // Only a "404" error with nothing streamed goes to the one-shot request; any other
                // error with nothing streamed falls through to the offline message.
                result is TalrarixApi.Result.Error && result.message == "404" && !streamed ->
                    // The streaming endpoint isn't deployed — the brain still answers the old way
                    askDoctorWhole(question)
                streamed -> playNextDoctorLine(turn)
                result == TalrarixApi.Result.Unlinked -> {
                    // Closing the conversation window makes later speech need the wake word again,
                    // and the delay gives the spoken notice time to finish before listening
                    // restarts.
                    doctorConversationUntil = 0L
                    config.unlinkFromTalrarix()
                    speak(getString(R.string.kv_unlinked_tablet))
                    restartVoiceListeningWithDelay(4000L)
                }
                else -> {
                    doctorConversationUntil = 0L
                    speak(getString(R.string.kv_doctor_offline))
                    restartVoiceListeningWithDelay(3500L)
                }
            }
        },
    )
}

/**
 * Queues one sentence for Dr. Talrarix. Its voice clip is fetched while earlier
 * sentences play.
 */
fun MainActivity.queueDoctorLine(turn: Int, text: String) {
    // Lines go into the queue in arrival order, which is also the order they are spoken, whichever
    // clip comes back first.
    val line = MainActivity.DoctorLine(text)
    doctorLines.addLast(line)
    // With no device token the server cannot be asked, so the line is failed at once and
    // playNextDoctorLine will voice it with the phone.
    if (config.deviceToken.isBlank()) {
        line.failed = true
        playNextDoctorLine(turn)
        return
    }
    naturalSpeech(text) { audio ->
        if (turn != doctorTurn) return@naturalSpeech
        // Setting either the audio or the failed flag settles the line before the head of the
        // queue is checked again. A clip that arrives for an older turn is thrown away.
        if (audio != null) line.audio = audio else line.failed = true
        playNextDoctorLine(turn)
    }
}

/**
 * Plays the next sentence that is ready, in order. A sentence whose voice
 * failed is voiced by the phone instead, and one still being fetched stops
 * the line — it will be spoken the moment it arrives.
 */
fun MainActivity.playNextDoctorLine(turn: Int) {
    // doctorSpeaking keeps to one sentence at a time. It is cleared only by the next lambda below,
    // which then calls back here for the following sentence.
    if (turn != doctorTurn || doctorSpeaking) return
    val line = doctorLines.firstOrNull()
    if (line == null) {
        // Every sentence has been spoken and the stream is over
        if (doctorStreamDone) doctorFinishedSpeaking()
        return
    }
    // Only the head is checked, so a later sentence whose clip is ready still waits behind an
    // earlier one that is still being fetched.
    if (!line.ready) return // still fetching — spoken the instant it lands
    doctorLines.removeFirst()
    doctorSpeaking = true
    stopVoiceEngine() // Dr. Talrarix does not listen to her own voice
    doctorView.listening = false
    // doctorSaid collects the spoken sentences joined by single spaces, for example "Hello." then
    // "Take it now." becomes "Hello. Take it now."
    if (doctorSaid.isNotEmpty()) doctorSaid.append(' ')
    doctorSaid.append(line.text)
    tvVoiceStatus.text = line.text

    val next = { doctorSpeaking = false; playNextDoctorLine(turn) }
    val audio = line.audio
    // A line with no audio, or whose clip fails to start, is spoken by the phone with the same
    // continuation, so the chain always moves on.
    if (audio == null || !playDoctorAudio(audio, line.text, next)) {
        speakDoctorWithPhoneVoice(line.text, next)
    }
}

/**
 * Fetches the server's natural-voice clip, from the cache when possible. null means
 * the caller should fall back to the phone's voice — the answer is never lost.
 */
fun MainActivity.naturalSpeech(text: String, callback: (ByteArray?) -> Unit) {
    val locale = config.voiceLocale.language
    // The cache key is the text plus the locale language. On a hit the callback runs right away,
    // before this function returns.
    voiceCache.get(text, locale)?.let { callback(it); return }
    TalrarixApi.speech(config.deviceToken, text, locale) { result ->
        val audio = (result as? TalrarixApi.Result.Ok)?.value
        if (audio != null) voiceCache.put(text, locale, audio)
        callback(audio)
    }
}

/** Warms the cache with a sentence that is about to be spoken. */
fun MainActivity.prefetchSpoken(text: String) {
    // A phrase that differs on every firing can never be reused
    if (!MainActivity.ONE_OFF_SPEECH.containsMatchIn(text)) prefetchVoice(listOf(text))
}

/** Warms the cache with the sentences this screen will surely speak. */
fun MainActivity.prefetchVoice(texts: List<String>) {
    // Prefetching is done only when hasDoctor() is true, since otherwise no natural voice is
    // played.
    if (!hasDoctor()) return
    val locale = config.voiceLocale.language
    for (t in texts) {
        // Blank texts, texts already queued and texts already cached are skipped, so repeated
        // calls do not fetch the same phrase twice.
        if (t.isBlank() || t in prefetchQueue) continue
        if (voiceCache.has(t, locale)) continue
        prefetchQueue.addLast(t)
    }
    // Only one chain runs at a time; texts added while it runs are picked up as it works through
    // the queue.
    if (!prefetching) prefetchNext()
}

/**
 * Fetches queued phrases one request at a time, each success starting the next, and clears
 * prefetching when the queue is empty or no doctor is available.
 */
fun MainActivity.prefetchNext() {
    val text = prefetchQueue.removeFirstOrNull()
    // hasDoctor() is checked again before each request, so a queue filled earlier stops once it no
    // longer holds.
    if (text == null || !hasDoctor()) {
        prefetching = false
        return
    }
    prefetching = true
    val locale = config.voiceLocale.language
    TalrarixApi.speech(config.deviceToken, text, locale) { result ->
        val audio = (result as? TalrarixApi.Result.Ok)?.value
        if (audio != null) {
            voiceCache.put(text, locale, audio)
            prefetchNext()
        } else {
            // Any failure stops the prefetching altogether
            prefetchQueue.clear()
            prefetching = false
        }
    }
}

/**
 * Warms the voice cache with the phrases the screen speaks most, plus the
 * reminders for today's medicines not yet taken.
 */
fun MainActivity.prefetchCommonPhrases() {
    // Each resource id is turned into text in the current language, so the cached clips match the
    // strings the screen speaks.
    val screen = listOf(
        R.string.kv_doctor_hello, R.string.kv_doctor_listening, R.string.k_snoozed, R.string.k_who_call,
        R.string.kv_tap_green, R.string.kv_calling_sos, R.string.kv_sos_family_notified,
        R.string.k_alert_cancelled, R.string.kv_alerting_wa, R.string.kv_wa_pick_group,
        R.string.kv_wa_tap_send, R.string.k_fall_speech, R.string.k_fall_glad, R.string.kv_retry,
        R.string.kv_doctor_offline, R.string.kv_offline,
        R.string.kv_not_understood_meds, R.string.kv_removed, R.string.kv_opening_app,
        R.string.kv_opening_wa,
        R.string.kv_opening_camera, R.string.kv_opening_photos,
        R.string.kv_photo_saved, R.string.kv_photo_taken,
    ).map(this::getString)
    // With no today data the list is empty. distinct() drops identical reminder sentences, so two
    // medicines with the same reminder text are fetched only once.
    val reminders = today?.allMeds.orEmpty()
        .filterNot { it.taken }.map { reminderSpeech(it) }.distinct()
    prefetchVoice(screen + reminders)
}

/** Fallback when the streaming endpoint isn't available: asks for the whole answer at once. */
fun MainActivity.askDoctorWhole(question: String) {
    // Like askDoctor, the callback drops an answer once a newer question has begun; the answer is
    // spoken whole through speakDoctor.
    awaitingTalrarix = true
    val turn = doctorTurn
    TalrarixApi.ask(
        config.deviceToken,
        question,
        config.voiceLocale.language,
        doctorHistory.toList(),
    ) { result ->
        if (turn != doctorTurn) return@ask
        awaitingTalrarix = false
        // The branches mirror the streaming ones: success is remembered and spoken, unlinking
        // clears the link, and any error speaks the offline notice.
        when (result) {
            is TalrarixApi.Result.Ok -> {
                rememberTurn("user", question)
                rememberTurn("assistant", result.value)
                speakDoctor(result.value)
            }
            TalrarixApi.Result.Unlinked -> {
                doctorConversationUntil = 0L
                config.unlinkFromTalrarix()
                speak(getString(R.string.kv_unlinked_tablet))
                restartVoiceListeningWithDelay(4000L)
            }
            is TalrarixApi.Result.Error -> {
                doctorConversationUntil = 0L
                speak(getString(R.string.kv_doctor_offline))
                restartVoiceListeningWithDelay(3500L)
            }
        }
    }
}

/**
 * Dr. Talrarix finished speaking. The kiosk keeps listening for a few seconds
 * so the person can answer without a wake word.
 */
fun MainActivity.doctorFinishedSpeaking() {
    // The end of speech is what opens the reply window. awakeUntil is set to the same moment so
    // the wake-word check lets speech through until then.
    doctorView.talking = false
    // The person has an open line: everything they say reaches Dr. Talrarix
    // without a wake word, for ten seconds.
    doctorConversationUntil = SystemClock.elapsedRealtime() + 10000L
    awakeUntil = doctorConversationUntil
    doctorView.listening = true
    tvVoiceStatus.text = getString(R.string.kv_doctor_listening)
    // The short delay lets the speaker fall silent before the microphone opens again.
    restartVoiceListeningWithDelay(400L)
    // The check runs 200 ms after the ten-second window closes and turns the listening cue off
    // only if inDoctorConversation() no longer reports a conversation, so a window that was
    // extended meanwhile keeps its cue.
    sosHandler.postDelayed({
        if (!inDoctorConversation()) doctorView.listening = false
    }, 10200L)
}

/** Dr. Talrarix answered without the streaming endpoint: speaks it whole. */
fun MainActivity.speakDoctor(text: String) {
    talkRequestedAt = SystemClock.elapsedRealtime()
    hideNightMode()
    // Raising doctorTurn makes any streamed sentences or clip callbacks still pending return
    // unplayed, and releaseDoctorAudio stops a clip that is already playing.
    doctorTurn++ // discards anything still queued behind this answer
    doctorLines.clear()
    doctorSpeaking = false
    stopVoiceEngine() // Dr. Talrarix does not listen to her own voice
    releaseDoctorAudio() // interrupt any earlier answer
    doctorView.listening = false
    tvVoiceStatus.text = text

    val afterSpeaking = { doctorFinishedSpeaking() }

    // Without a token no clip can be fetched, so the phone voice is used at once.
    if (config.deviceToken.isBlank()) {
        speakDoctorWithPhoneVoice(text, afterSpeaking)
        return
    }

    naturalSpeech(text) { audio ->
        if (audio == null || !playDoctorAudio(audio, text, afterSpeaking)) {
            speakDoctorWithPhoneVoice(text, afterSpeaking)
        }
    }
}

/**
 * The tablet's own voice — the fallback when natural speech cannot be had.
 */
fun MainActivity.speakDoctorWithPhoneVoice(text: String, then: () -> Unit) {
    // If text-to-speech is not ready, the continuation runs straight away, so the sentence chain
    // and the listening window carry on silently rather than stall.
    if (!isTtsReady) { then(); return }
    rememberSpoken(text)
    // The continuation is stored and run by finishUtterance when the utterance with the
    // "TALRARIX_DOCTOR" id ends.
    doctorUtteranceDone = then
    phoneVoiceProgress = 0f
    phoneVoiceLength = text.length
    // Subtitles read the progress through a lambda, so they follow whatever value
    // phoneVoiceProgress holds while the phone speaks, starting from zero.
    subtitles.start(text) { phoneVoiceProgress }
    doctorView.cue(text)
    talkRequestedAt = SystemClock.elapsedRealtime()
    // QUEUE_FLUSH drops anything the engine still had queued, so only this sentence is heard.
    tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "TALRARIX_DOCTOR")
}

/**
 * A voice has finished: Dr. Talrarix's phone voice continues with what comes next,
 * any other spoken reply resumes listening.
 */
fun MainActivity.finishUtterance(utteranceId: String?) {
    // The time is recorded for every utterance, whatever its id, before choosing what to do next.
    lastTalkEndAt = SystemClock.elapsedRealtime()
    subtitles.stop()
    doctorView.talking = false
    when (utteranceId) {
        "TALRARIX_DOCTOR" -> doctorUtteranceDone?.also {
            doctorUtteranceDone = null
            it()
        }
        "TALRARIX_VOICE_UTTERANCE" -> restartVoiceListeningWithDelay(600L)
    }
}

/**
 * Plays Dr. Talrarix's natural voice. Returns false when it cannot start, so the
 * caller speaks with the phone's voice instead and nothing is lost.
 */
fun MainActivity.playDoctorAudio(audio: ByteArray, text: String, then: () -> Unit): Boolean {
    rememberSpoken(text)
    return try {
        // Every clip is written to the same cache file, which is then read back by MediaPlayer
        // from its path.
        val file = File(cacheDir, "doctora.mp3").apply { writeBytes(audio) }
        // Held at once, so the catch's releaseDoctorAudio also frees a player whose clip fails.
        val player = MediaPlayer().also { doctorPlayer = it }.apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            setDataSource(file.path)
            // prepare() is synchronous, so a clip that cannot be decoded throws here and goes to
            // the catch, which returns false before anything is played.
            prepare()
        }
        // Both completion and error release the player first and then run the continuation, so the
        // next sentence or the reply window always follows.
        player.setOnCompletionListener { releaseDoctorAudio(); then() }
        player.setOnErrorListener { _, _, _ -> releaseDoctorAudio(); then(); true }
        doctorView.cue(text)
        subtitles.start(text) {
            try {
                // Progress is the fraction played, for example 3000 ms of 6000 ms gives 0.5. A
                // duration of zero gives 0, and a player that throws (for example after release)
                // reports 1, meaning fully shown.
                if (player.duration > 0) player.currentPosition.toFloat() / player.duration else 0f
            } catch (_: Exception) { 1f }
        }
        doctorView.talking = true
        player.start()
        true
    } catch (_: Exception) {
        releaseDoctorAudio()
        false
    }
}

fun MainActivity.releaseDoctorAudio() {
    // lastTalkEndAt is updated only when a player was active.
    doctorPlayer?.let {
        // Marks the end of speech for interrupted answers too, not only completed ones
        lastTalkEndAt = SystemClock.elapsedRealtime()
    }
    subtitles.stop()
    try { doctorPlayer?.release() } catch (_: Exception) {}
    doctorPlayer = null
    doctorView.talking = false
}

/**
 * A voice command that did not resolve locally. The brain reads it and answers;
 * what it cannot place goes to Dr. Talrarix when there is one.
 */
fun MainActivity.askTalrarix(rawText: String) {
    awaitingTalrarix = true
    // Listening restarts already scheduled are cancelled so the microphone stays closed while the
    // brain is answering.
    voiceRestartHandler.removeCallbacksAndMessages(null)
    tvVoiceStatus.text = getString(R.string.kv_asking)
    doctorView.thinking = true

    TalrarixApi.voice(
        config.deviceToken,
        rawText,
        config.voiceLocale.language,
    ) { result ->
        awaitingTalrarix = false

        val answer = when (result) {
            is TalrarixApi.Result.Ok -> {
                // A confirmed dose reloads today's plan so the screen reflects it.
                if (result.value.intent == "medication_taken") refreshToday(true)
                // An unknown intent is passed to askDoctor when a doctor is available. Returning
                // here skips the speak and restart below, since askDoctor handles both.
                if (result.value.intent == "unknown" && hasDoctor()) {
                    // Not a medicine question: Dr. Talrarix takes it
                    return@voice askDoctor(rawText)
                }
                // An unknown intent, or blank speech, falls back to the not-understood message.
                result.value.speech.takeUnless { result.value.intent == "unknown" || it.isBlank() }
                    ?: getString(R.string.kv_not_understood_meds)
            }
            TalrarixApi.Result.Unlinked -> {
                config.unlinkFromTalrarix()
                getString(R.string.kv_unlinked_tablet)
            }
            is TalrarixApi.Result.Error ->
                getString(R.string.kv_offline) + config.medsReminder.let { reminder ->
                    if (reminder.isBlank()) ""
                    else " " + getString(R.string.kv_your_reminder, reminder)
                }
        }

        speak(answer)
        // The wait grows with the answer: a 40-character answer waits 40 × 65 + 1500 = 4100 ms
        // before listening again.
        restartVoiceListeningWithDelay(answer.length * 65L + 1500L)
    }
}

/**
 * Pairs the screen with a person's TALRARIX account, or shows the existing link
 * with the option to undo it.
 */
fun MainActivity.showTalrarixLinkDialog() {
    // A kiosk that is already linked shows the link and an Unlink button, which clears the link
    // and refreshes the subscription display.
    if (config.isLinkedToTalrarix) {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.kc_linked_title))
            .setMessage(getString(R.string.kc_linked_msg, config.linkedPatientName.ifBlank { getString(R.string.kc_the_person) }))
            .setPositiveButton(getString(R.string.kc_close), null)
            .setNegativeButton(getString(R.string.kc_unlink)) { _, _ ->
                config.unlinkFromTalrarix(); renderSubscription()
                Toast.makeText(this, getString(R.string.kc_unlinked), Toast.LENGTH_SHORT).show()
            }
            .show()
        return
    }
    // Linking needs the elder's consent first. Once given, consent needs no
    // repetition (and stays revocable via Unlink).
    if (config.elderConsentAt <= 0L) {
        showElderConsentDialog { showTalrarixLinkDialog() }
        return
    }
    showQrLinkDialog()
}

/** The elder's consent page — must be accepted on the kiosk. */
fun MainActivity.showElderConsentDialog(onAccepted: () -> Unit) {
    // The consent text includes the configured emergency number, and the same text is both shown
    // and spoken aloud.
    val msg = getString(R.string.k_consent_msg, config.emergencyNumber)
    val page = fullPage(getString(R.string.k_consent_title))
    page.body.addView(TextView(this).apply {
        text = msg
        textSize = 21f
        setLineSpacing(0f, 1.15f)
        setTextColor(ContextCompat.getColor(this@showElderConsentDialog, R.color.k_navy))
    })
    addPageButton(page, pageButton(getString(R.string.k_consent_yes), "#0055FF") {
        page.dialog.dismiss()
        // Consent is stored as a wall-clock time in milliseconds, which makes it greater than zero
        // for the check in showTalrarixLinkDialog. Declining only dismisses the page, so onAccepted
        // never runs.
        config.elderConsentAt = System.currentTimeMillis()
        onAccepted()
    })
    addPageButton(page, pageButton(getString(R.string.k_consent_no), "#5B6B82") {
        page.dialog.dismiss()
    })
    page.dialog.show()
    speak(msg)
}

/** Manual linking with the six-digit code. */
fun MainActivity.showCodeLinkDialog() {
    // The numeric keyboard and the six-character length filter limit what can be typed, but a
    // shorter code still has to be caught on submit.
    val input = EditText(this).apply {
        hint = getString(R.string.kc_code_hint)
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(6))
        textSize = 28f
        gravity = Gravity.CENTER
    }

    val dialog = MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.kc_link_title))
        .setMessage(getString(R.string.kc_code_msg))
        .setView(input)
        .setPositiveButton(getString(R.string.kc_link), null)
        .setNegativeButton(getString(R.string.kc_cancel), null)
        .create()

    // The click handler is attached once the dialog is shown, replacing the builder's null
    // handler, so a wrong code leaves the dialog open with an error rather than closing it.
    dialog.setOnShowListener {
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.setOnClickListener {
            val code = input.text.toString().trim()
            if (code.length != 6) {
                input.error = getString(R.string.kc_code_6)
                return@setOnClickListener
            }
            // The button is disabled while the pairing request is in flight so a second tap cannot
            // send it again, and it is enabled again whatever the result.
            button.isEnabled = false
            TalrarixApi.pair(code, "Kiosko ${Build.MODEL}") { result ->
                button.isEnabled = true
                when (result) {
                    is TalrarixApi.Result.Ok -> {
                        dialog.dismiss()
                        onLinkedToTalrarix(result.value.token, result.value.patientName)
                    }
                    is TalrarixApi.Result.Error -> input.error = result.message
                    TalrarixApi.Result.Unlinked -> input.error = getString(R.string.kc_link_failed)
                }
            }
        }
    }
    dialog.show()
}

/** Links the kiosk to a patient's TALRARIX account — shared by code and QR. */
fun MainActivity.onLinkedToTalrarix(token: String, patientName: String) {
    // The link is saved before the screens are refreshed, so renderSubscription and
    // refreshSetupWizard see the linked state.
    config.linkToTalrarix(token, patientName)
    renderSubscription()
    refreshSetupWizard()

    // Linking to a real account ends Demo mode.
    if (config.demoMode) {
        // Both the stored setting and DemoData.enabled are cleared, and contacts are reloaded so
        // the demo entries go away.
        config.demoMode = false
        DemoData.enabled = false
        findViewById<View>(R.id.tvDemoChip)?.visibility = View.GONE
        refreshContacts()
    }

    // The forced refresh loads the linked person's medicines straight away.
    refreshToday(true)
    val who = patientName.ifBlank { getString(R.string.kc_your_account) }
    Toast.makeText(this, getString(R.string.kc_linked_with, who), Toast.LENGTH_LONG).show()
    speak(getString(R.string.kv_linked_ready))
}

/** Mints a family invite and shows it as a QR (+ code) for a relative to scan
 *  on their phone. */
fun MainActivity.showAddFamilyQr() {
    // Any result other than Ok, including an unlinked kiosk, ends with a failure toast and no
    // dialog.
    TalrarixApi.familyInvite(config.deviceToken) { result ->
        val invite = (result as? TalrarixApi.Result.Ok)?.value
        if (invite == null) {
            Toast.makeText(this, getString(R.string.kc_qr_failed), Toast.LENGTH_LONG).show()
            return@familyInvite
        }
        // The QR size is 260 dp in pixels; at a density of 2.0 that is 520 × 520, and the code is
        // drawn one pixel at a time, dark where the matrix is set and white elsewhere.
        val sizePx = (260 * resources.displayMetrics.density).toInt()
        // A margin of 1 keeps a thin blank border around the code inside the bitmap.
        val matrix = QRCodeWriter().encode(invite.link, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
        for (x in 0 until sizePx) for (y in 0 until sizePx) bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.parseColor("#050838") else Color.WHITE)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(32, 8, 32, 0)
            addView(ImageView(this@showAddFamilyQr).apply { setImageBitmap(bitmap) }, LinearLayout.LayoutParams(sizePx, sizePx))
            addView(TextView(this@showAddFamilyQr).apply {
                text = getString(R.string.kc_code_label, invite.code)
                textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor("#0055FF"))
                gravity = Gravity.CENTER
                setPadding(0, 12, 0, 0)
            })
        }
        // Closing the dialog syncs family contacts with a forced refresh so that a relative who
        // has just joined appears.
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.kc_add_family))
            .setMessage(getString(R.string.kc_add_family_msg))
            .setView(body)
            .setPositiveButton(getString(R.string.kc_close)) { _, _ -> syncFamilyContacts(true) }
            .show()
    }
}

/** Shows a QR code for the person's phone to scan, and polls until the link
 *  has been approved. Falls back to the six-digit code when no QR can be had. */
fun MainActivity.showQrLinkDialog() {
    // If the QR request fails, the server's error message (or a generic one) is shown and the
    // manual six-digit dialog opens instead.
    TalrarixApi.pairRequest("Kiosko ${Build.MODEL}") { result ->
        val req = (result as? TalrarixApi.Result.Ok)?.value
        if (req == null) {
            val msg = (result as? TalrarixApi.Result.Error)?.message ?: getString(R.string.kc_qr_failed)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            showCodeLinkDialog() // fall back to manual entry
            return@pairRequest
        }

        // Render the QR to a bitmap for the dialog.
        val sizePx = (260 * resources.displayMetrics.density).toInt()
        // The code is drawn the same way as in showAddFamilyQr: 260 dp square, one pixel at a
        // time, with a margin of 1.
        val matrix = QRCodeWriter().encode(req.link, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
        for (x in 0 until sizePx) for (y in 0 until sizePx) {
            bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.parseColor("#050838") else Color.WHITE)
        }

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(32, 8, 32, 0)
            addView(ImageView(this@showQrLinkDialog).apply { setImageBitmap(bitmap) }, LinearLayout.LayoutParams(sizePx, sizePx))
            addView(TextView(this@showQrLinkDialog).apply {
                text = getString(R.string.kc_code_label, req.code)
                textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor("#0055FF"))
                gravity = Gravity.CENTER
                setPadding(0, 12, 0, 0)
            })
        }

        // The neutral button switches to manual entry. Either button closes the dialog, which
        // stops the polling below.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.kc_scan_title))
            .setMessage(getString(R.string.kc_scan_msg))
            .setView(body)
            .setNegativeButton(getString(R.string.kc_cancel), null)
            .setNeutralButton(getString(R.string.kc_have_code)) { _, _ -> showCodeLinkDialog() }
            .create()

        // The start time is taken from the boot-based clock, so changing the wall clock does not
        // affect the ten-minute limit.
        val started = SystemClock.elapsedRealtime()
        // Each poll reschedules itself only while the answer is still pending. A failed status
        // request has no status, so it falls to the else branch and is tried again three seconds
        // later.
        val poll = object : Runnable {
            override fun run() {
                // Checking isShowing first means a dismissed or cancelled dialog stops the polling
                // at its next tick.
                if (!dialog.isShowing) return
                // The QR is given up after ten minutes
                if (SystemClock.elapsedRealtime() - started > 600_000L) {
                    dialog.setMessage(getString(R.string.kc_qr_expired)); return
                }
                TalrarixApi.pairStatus(req.secret) { st ->
                    val status = (st as? TalrarixApi.Result.Ok)?.value
                    when (status?.status) {
                        "approved" -> { dialog.dismiss(); onLinkedToTalrarix(status.token, status.patientName) }
                        "expired", "used" -> dialog.setMessage(getString(R.string.kc_qr_expired))
                        else -> sosHandler.postDelayed(this, 3_000) // pending — check again
                    }
                }
            }
        }
        // The first check is posted only once the dialog is visible, three seconds after it
        // appears, and each later check follows three seconds after the previous reply.
        dialog.setOnShowListener { sosHandler.postDelayed(poll, 3_000) }
        dialog.show()
        // The scan instructions are spoken as well as shown.
        speak(getString(R.string.kc_scan_msg))
    }
}
