/*
 * Runs the kiosk's SOS flow as extensions on MainActivity. A double tap on the help tile opens a
 * countdown dialog that fetches a location in parallel, then sends SMS alerts and places either
 * the emergency call or the family call. When the family call can be placed directly, a call chain
 * works through the contacts one by one. It tracks the chain's call through CallManager listeners,
 * Call callbacks and sosHandler timers, and asks whether the person who answered helped. It pauses
 * for unrelated incoming calls and finally offers the emergency number. All progress lives in
 * Activity fields keyed by sosPhase, so each step first cancels the previous step's timers and
 * dialog, and saveSosEscalation/restoreSosEscalation carry the chain across Activity recreation.
 */
package ai.talrarix.kiosk

import ai.talrarix.kiosk.MainActivity.SosPhase
import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.telecom.Call
import android.telecom.TelecomManager
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator

/**
 * Two-tap guard measured on the monotonic elapsedRealtime clock. If the tile was armed at 10 000
 * ms, a tap at 14 200 ms gives 4 200 ≤ 5 000 and opens the countdown. A tap at 15 100 ms arms it
 * again.
 */
fun MainActivity.onHelpButton() {
    val now = SystemClock.elapsedRealtime()
    if (now - helpArmedAt <= 5_000L) {                         // 2º toque → SOS real
        helpArmedAt = 0L
        // The pending disarm is dropped so it cannot fire later and reset the tile while the
        // countdown dialog is already up.
        sosHandler.removeCallbacks(helpDisarm)
        setHelpSub(false)
        showSosCountdown(5)
    } else {                                                   // 1.º toque → armar
        helpArmedAt = now
        setHelpSub(true)
        findViewById<View>(R.id.btnSos)
            .performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        speak(getString(R.string.kv_help_tap_again))
        // The old disarm is removed before the new one is posted, so repeated arming keeps one
        // timer that counts from the latest tap.
        sosHandler.removeCallbacks(helpDisarm)
        sosHandler.postDelayed(helpDisarm, 5_000L)
    }
}

/** Subtítulo de la tile Ayuda y su pulso: armado = texto en negrita, borde blanco y pulso. */
fun MainActivity.setHelpSub(armed: Boolean) {
    if (!armed) helpArmedAt = 0L   // desarmado: el próximo toque vuelve a armar
    // Without the tile view, only the armed timestamp is reset.
    val btn = findViewById<MaterialCardView>(R.id.btnSos) ?: return
    btn.findViewWithTag<TextView>("ktileSub")?.apply {
        setText(if (armed) R.string.k_help_again2 else R.string.k_help_sub2)
        // Visibility is only ever forced on here. When disarming, the subtitle keeps its current
        // visibility unless the tileLevel branch below hides it.
        if (armed) visibility = View.VISIBLE
        setTypeface(typeface, if (armed) Typeface.BOLD else Typeface.NORMAL)
    }
    // Any running pulse is cancelled first, so two animators never write the same stroke and
    // scale. Calling this again with armed = true restarts the pulse.
    helpPulse?.cancel()
    helpPulse = null
    val density = resources.displayMetrics.density
    if (armed) {
        btn.strokeColor = Color.WHITE
        helpPulse = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 520
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener {
                val t = it.animatedValue as Float
                // The value goes 0→1→0 every 1 040 ms. The stroke runs from 2 dp to 7 dp (4 px to
                // 14 px at density 2.0), and the scale runs from 1.00 to 1.03.
                btn.strokeWidth = ((2 + 5 * t) * density).toInt()
                btn.scaleX = 1f + 0.03f * t
                btn.scaleY = 1f + 0.03f * t
            }
            start()
        }
    } else {
        // Cancelling the animator leaves the last frame in place, so the rest values are set
        // explicitly.
        btn.strokeWidth = 0
        btn.scaleX = 1f
        btn.scaleY = 1f
        // Nivel ≥4: ocultar de nuevo el subtítulo.
        if (tileLevel >= 4) {
            btn.findViewWithTag<View>("ktileSub")?.visibility = View.GONE
        }
    }
}

// ---- SOS -------------------------------------------------------------------

fun MainActivity.showSosCountdown(seconds: Int) {
    // sosDialog is set below and cleared only in the dismiss listener, so a second trigger while a
    // countdown is open does nothing.
    if (sosDialog != null) return
    // Radio, queued speech, the realtime session, the check-in dialog, night mode and the voice
    // engine are all shut down, so nothing competes with the countdown speech and the call that
    // follows.
    stopBuiltInRadio()
    pendingSpeech = null
    config.lastSosAt = System.currentTimeMillis()
    realtime?.stop()
    checkinDialog?.dismiss(); checkinDialog = null
    hideNightMode()
    stopVoiceEngine()

    val view = LayoutInflater.from(this).inflate(R.layout.dialog_sos, null)
    val dialog = buildDialog(view, R.drawable.bg_dialog_sos).apply {
        // Back and outside taps cannot close it; only the two buttons or the end of the countdown
        // can.
        setCancelable(false)
    }
    sosDialog = dialog

    val tvCountdown = view.findViewById<TextView>(R.id.tvSosCountdown)

    val ec = config.emergencyNumber
    // Uses the same two checks as sendSosSms, so the note promises SMS only when SMS will actually
    // be attempted.
    val sosSmsOn = SosSms.hasPermission(this) && SosSms.recipients(config).isNotEmpty()
    val alertNote = when {
        sosSmsOn && hasFamilyWhatsApp() -> getString(R.string.k_sos_sms_wa)
        sosSmsOn -> getString(R.string.k_sos_sms)
        hasFamilyWhatsApp() -> getString(R.string.k_sos_wa)
        else -> ""
    }
    // El detalle nombra al primer contacto configurado.
    val sosTarget = config.contacts.firstOrNull { it.isSet }
    // With sosCallsEmergency the detail names the emergency number. Otherwise it names the first
    // set contact, or that contact's phone when the name is blank.
    val familyDetail = when {
        config.sosCallsEmergency -> getString(R.string.k_sos_detail, ec)
        sosTarget != null ->
            getString(R.string.k_sos_detail_family, sosTarget.name.ifBlank { sosTarget.phone })
        else -> ""
    }
    // The leading space separates this note from the text before it; the trim below removes it
    // when the other two parts are empty.
    val notEmergencyNote =
        if (!config.sosCallsEmergency) " " + getString(R.string.k_not_112_sos, ec) else ""
    view.findViewById<TextView>(R.id.tvSosDetail).text =
        (familyDetail + alertNote + notEmergencyNote).trim()
    if (!config.sosCallsEmergency) {
        view.findViewById<TextView>(R.id.tvSosTitle).setText(R.string.k_sos_title_family)
    }

    // Iniciar localización en paralelo al countdown
    sosLocation = null; sosLocationReady = false
    // Both fields are reset first so a location from an earlier SOS is never reused. The fetch
    // overlaps the countdown, and withSosLocation later polls sosLocationReady.
    fetchCurrentLocation { loc -> sosLocation = loc; sosLocationReady = true }

    // Dynamic scaling — shrink elements if the dialog doesn't fit the screen
    view.post {
        (view.parent as? ScrollView)?.let { sv ->
            if (view.height <= sv.height) return@post
        } ?: return@post
        // 1. Drop the first child so the alert fits
        (view as? android.view.ViewGroup)?.getChildAt(0)?.visibility = View.GONE
        // 2. Smaller progress ring
        val targetPx = (96 * resources.displayMetrics.density).toInt()
        // This is reached only when the parent is a ScrollView and the content is taller than it.
        // Any other parent, or content that fits, returns before shrinking.
        tvCountdown.textSize = 44f
        // The ring is set to 96 dp, which is 288 px at density 3.0.
        view.findViewById<com.google.android.material.progressindicator.CircularProgressIndicator>(R.id.sosRing)
            ?.indicatorSize = targetPx
        // 3. Smaller detail text
        view.findViewById<TextView>(R.id.tvSosDetail).textSize = 15f
        // 4. Make cancel button compact
        val btn = view.findViewById<Button>(R.id.btnSosCancel)
        btn.textSize = 17f
        val lp = btn.layoutParams
        // Wrap-content height with a 56 dp minimum keeps the cancel button a usable tap target
        // while letting it shrink; at density 2.75 that minimum is 154 px.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        btn.layoutParams = lp
        btn.minHeight = (56 * btn.resources.displayMetrics.density).toInt()
    }

    // Countdown ring animation
    val ring = view.findViewById<CircularProgressIndicator>(R.id.sosRing)
    // Progress runs 1000→0 over seconds × 1000 ms, so a 5-second countdown loses 200 per second.
    // With no ring, the animator is built but never started, and cancelling it later is harmless.
    ring?.progress = 1000
    val ringAnim = ObjectAnimator.ofInt(ring, "progress", 1000, 0).apply {
        duration = seconds * 1000L
        interpolator = LinearInterpolator()
        if (ring != null) start()
    }

    var remaining = seconds
    // The first run shows the full count at once. With seconds = 5 it displays 5, 4, 3, 2, 1 at
    // 0–4 s, and at 5 s remaining is 0, so it fires.
    val countdownRunnable = object : Runnable {
        override fun run() {
            if (remaining <= 0) {
                // The dialog is dismissed before triggering so the dismiss listener clears
                // sosDialog and the timers. The listener also schedules voice listening to restart
                // after 2.5 s on this path.
                dialog.dismiss()
                triggerSosEmergency()
                return
            }
            tvCountdown.text = remaining.toString()
            remaining--
            sosHandler.postDelayed(this, 1000)
        }
    }

    // Skips the rest of the countdown but takes the same dismiss-then-trigger path.
    view.findViewById<Button>(R.id.btnSosCallNow).setOnClickListener {
        dialog.dismiss()
        triggerSosEmergency()
    }
    view.findViewById<Button>(R.id.btnSosCancel).setOnClickListener {
        // Cancelling only dismisses: no SMS, call or log is produced.
        dialog.dismiss()
        speak(getString(R.string.k_alert_cancelled))
    }

    // This is the single cleanup point for all three exits: timeout, call now and cancel.
    dialog.setOnDismissListener {
        ringAnim.cancel()
        sosHandler.removeCallbacks(countdownRunnable)
        sosDialog = null
        restartVoiceListeningWithDelay(2500L)
    }

    speak(getString(if (config.sosCallsEmergency) R.string.kv_sos_in else R.string.kv_sos_in_family, seconds))
    // The countdown is posted rather than run directly, so its first tick is queued on sosHandler.
    sosHandler.post(countdownRunnable)
    dialog.show()
}

/** Ejecuta [block] con la ubicación del SOS: en cuanto esté lista, o tras 6 s
 *  si no llega (null → el mensaje omite el enlace). */
fun MainActivity.withSosLocation(block: (Location?) -> Unit) {
    // Each call gets its own 6 s deadline, so the SMS path and the WhatsApp path wait separately.
    // The poll runs every 250 ms, so the worst case is about 6.25 s.
    val deadline = SystemClock.elapsedRealtime() + 6_000L
    val poll = object : Runnable {
        override fun run() {
            if (sosLocationReady || SystemClock.elapsedRealtime() >= deadline) {
                // Runs block exactly once. The location is null when the fetch failed or the
                // deadline passed first.
                block(sosLocation)
            } else {
                sosHandler.postDelayed(this, 250)
            }
        }
    }
    // The first check is synchronous: if the location is already ready, block runs before this
    // function returns.
    poll.run()
}

/** SMS silencioso a los destinatarios SOS (nada si no hay destinatarios; aviso si falta permiso). */
fun MainActivity.sendSosSms(loc: Location?) {
    // An empty recipient list returns silently before the permission check, so no permission toast
    // appears when SMS was never configured.
    if (SosSms.recipients(config).isEmpty()) return
    if (!SosSms.hasPermission(this)) {
        Toast.makeText(this, getString(R.string.k_sms_no_perm), Toast.LENGTH_LONG).show()
        return
    }
    // The alert emoji prefix is stripped for SMS, and the WhatsApp text keeps it. SosSms.send
    // returns the number of messages sent, which picks the plural form, for example one versus
    // three.
    val n = SosSms.send(this, config, sosMessage(loc).removePrefix("🚨 "))
    if (n > 0) {
        Toast.makeText(this, resources.getQuantityString(R.plurals.k_sms_sent, n, n), Toast.LENGTH_LONG).show()
    }
}

/** Pre-llamada SOS: localiza, lanza el SMS (en paralelo a la llamada) y llama. */
fun MainActivity.triggerSosEmergency() {
    // The message is used only by demoBlocked; in demo mode nothing is logged, sent or dialled.
    val msg = getString(if (config.sosCallsEmergency) R.string.k_demo_sos else R.string.k_demo_sos_family)
    if (demoBlocked(msg)) return
    logActivity("sos")

    // Localización antes de llamar — SMS con enlace en paralelo a la llamada
    withSosLocation { loc -> sendSosSms(loc) }

    // Aviso por WhatsApp a la familia pendiente si hay canal familiar.
    pendingFamilyAlert = hasFamilyWhatsApp()
    callEmergency()
}

/**
 * Envía un aviso SOS con la ubicación por WhatsApp a la familia: al grupo
 * familiar si está configurado, si no al chat del número de aviso.
 */
fun MainActivity.alertFamilyOnWhatsApp() {
    val pkg = whatsappPackage()
    // Both a WhatsApp package and a family channel are required; otherwise nothing is spoken or
    // sent.
    if (pkg == null || !hasFamilyWhatsApp()) return
    speak(getString(R.string.kv_alerting_wa))
    withSosLocation { loc ->
        val text = sosMessage(loc)
        val group = config.familyGroupName
        val canAutomate = SosWhatsAppService.isEnabled(this)
        when {
            // The job is queued before the app is launched. NEW_TASK together with CLEAR_TASK
            // starts WhatsApp from a fresh task.
            group.isNotBlank() && canAutomate -> {
                // SosAutomation abre el grupo y envía el aviso.
                SosAutomation.start(SosAutomation.Job(SosAutomation.Target.Group(group), text, pkg))
                packageManager.getLaunchIntentForPackage(pkg)
                    ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    ?.let { launchExternalIntent(it) }
            }
            group.isNotBlank() -> {
                // Sin automatización: compartir el texto y pedir elegir el grupo.
                speak(getString(R.string.kv_wa_pick_group))
                // Without automation the group cannot be picked for the user, so the text is
                // shared and the spoken prompt asks them to choose the group.
                shareTextToWhatsApp(pkg, text)
            }
            else -> {
                // Chat del número de aviso; si no se puede abrir, se cancela la automatización.
                if (canAutomate) SosAutomation.start(SosAutomation.Job(SosAutomation.Target.OpenedChat, text, pkg))
                else speak(getString(R.string.kv_wa_tap_send))
                // A chat that cannot be opened cancels the job just queued, so it is not left
                // waiting for a chat that never appears.
                if (!openWhatsAppChat(config.familyAlertNumber, text)) SosAutomation.cancel()
            }
        }
    }
}

/**
 * Intent SOS_DIAL: muestra la app sobre la pantalla de bloqueo, pide quitar el
 * bloqueo y deja pendiente la llamada de emergencia.
 */
fun MainActivity.handleSosIntent(intent: Intent?) {
    // Only this exact action is handled; any other Intent, or null, returns immediately.
    if (intent?.action != "ai.talrarix.kiosk.action.SOS_DIAL") return
    // Clearing the action makes a later pass over the same Intent object stop at the first check.
    intent.action = null   // consumido
    SosAutomation.cancel()   // aborta cualquier automatización pendiente
    setShowOverLockScreen(true)
    val km = getSystemService(KeyguardManager::class.java)
    // requestDismissKeyguard exists from API 26; older devices only get the show-over-lock flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        km != null && km.isKeyguardLocked) km.requestDismissKeyguard(this, null)
    // The dial is not placed here; it is left to whatever reads pendingEmergencyDial.
    pendingEmergencyDial = true
}

/**
 * Muestra (o deja de mostrar) la Activity por encima de la pantalla de bloqueo,
 * encendiendo la pantalla.
 */
fun MainActivity.setShowOverLockScreen(show: Boolean) {
    // The flag is recorded so other code can tell the window is currently shown over the lock
    // screen.
    showingOverLockScreen = show
    // From API 27 the Activity methods replace the window flags; both branches turn showing and
    // screen-on on or off together.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(show)
        setTurnScreenOn(show)
    } else {
        @Suppress("DEPRECATION")
        if (show) window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

fun MainActivity.sosMessage(loc: Location?): String {
    // Coordinates go straight into the query, for example latitude 40.4 and longitude -3.7 give
    // q=40.4,-3.7.
    val locPart = if (loc != null)
        "Mi ubicación: https://maps.google.com/?q=${loc.latitude},${loc.longitude}"
    else
        "No se pudo obtener mi ubicación."
    val emcPart = if (config.sosCallsEmergency)
        " Estoy llamando a emergencias (${config.emergencyNumber})." else ""
    // With sosCallsEmergency off, emcPart is empty and only one space separates the sentences.
    return "🚨 ALERTA SOS TALRARIX: Necesito ayuda urgente.$emcPart $locPart"
}

/** Obtiene la ubicación con alta precisión, la última conocida o, con
 *  timeout 20s, la última conocida. Solo con permiso ya concedido; cualquier fallo → [onResult]
 *  con lo mejor disponible o null. Lo usa el SOS. */
fun MainActivity.fetchCurrentLocation(onResult: (Location?) -> Unit) {
    // Either fine or coarse permission is enough. Without both, onResult gets null synchronously,
    // so withSosLocation sees it as ready at once.
    if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION) &&
        !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        onResult(null); return
    }
    // done makes delivery once-only, because the timeout, success, failure and fallback paths can
    // all race.
    var done = false
    val cts = CancellationTokenSource()
    fun deliver(loc: Location?) { if (!done) { done = true; onResult(loc) } }
    fun fallbackToLastKnown() {
        // lastLocation can itself be null, and a failed task also delivers null.
        fusedLocationClient.lastLocation.addOnCompleteListener { task ->
            deliver(if (task.isSuccessful) task.result else null)
        }
    }
    // Timeout 20s: cancel the current request and fall back to lastLocation
    sosHandler.postDelayed({ if (!done) { cts.cancel(); fallbackToLastKnown() } }, 20_000L)
    // A successful but null current location still falls back to the last known one. The 20 s
    // timeout is never removed, and done turns it into a no-op.
    fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
        .addOnSuccessListener { loc -> if (loc != null) deliver(loc) else fallbackToLastKnown() }
        .addOnFailureListener { fallbackToLastKnown() }
}

/** Llamada SOS: a emergencias si sosCallsEmergency, si no a la familia. Como marcador
 *  por defecto y con CALL_PHONE llama directamente; si no, pide pulsar el botón verde. */
fun MainActivity.callEmergency() {
    // When SOS goes to family, the whole emergency-number path is skipped.
    if (!config.sosCallsEmergency) { callFamilyForSos(); return }
    // Only digits and '+' are kept, so " 1-2-3 " becomes "123"; a number with neither leaves an
    // empty string and goes to the fallback.
    val number = config.emergencyNumber.filter { it.isDigit() || it == '+' }
    // placeCall is used only when the app is the default dialer and holds CALL_PHONE. A
    // SecurityException drops to the fallback.
    if (number.isNotEmpty() && isDefaultDialer() && isGranted(Manifest.permission.CALL_PHONE)) {
        try {
            // Lock task mode is left before dialling, and any failure there is ignored so the call
            // still goes out.
            if (isKioskActive()) try { stopLockTask() } catch (e: Exception) {}
            // TTS in parallel — does not block the call
            speak(getString(R.string.kv_calling_sos))
            getSystemService(TelecomManager::class.java)?.placeCall(Uri.fromParts("tel", number, null), null)
            return
        } catch (e: SecurityException) { /* fall through */ }
    }
    // No direct call possible — ask the user to press the green button
    speak(getString(R.string.kv_tap_green))
    // The fallback receives the unfiltered configured number.
    makeDirectCall(config.emergencyNumber, dialerOnly = true)
}

/*
 * SOS sin llamada a emergencias: llama en cadena a los contactos de la familia.
 * Si nadie confirma ayuda, ofrece llamar al número de emergencias con un botón.
 * El estado vive en campos de la Activity y se guarda/restaura con el Bundle
 * (saveSosEscalation/restoreSosEscalation).
 */

/** SOS a la familia: cadena de llamadas si se puede llamar directamente; si no, llamada al primero. */
fun MainActivity.callFamilyForSos() {
    val family = config.allContacts
    // The chain needs direct calling, because it must detect each call's outcome and move to the
    // next contact by itself.
    if (family.isNotEmpty() && isDefaultDialer()
        && isGranted(Manifest.permission.CALL_PHONE)
    ) {
        // newSos resets the alert start, the offer mark and the answered mark.
        startSosEscalation(family, newSos = true)
        return
    }
    // Sin llamada directa: llamada normal al primer contacto
    val first = family.firstOrNull()
    // Without direct calling only the first contact is called, and nothing tracks that call.
    if (first != null) {
        speak(getString(R.string.kv_calling_family,
            first.name.ifBlank { first.phone }))
        makeDirectCall(first.phone)
    } else if (pendingFamilyAlert) {
        // Sin contactos, pero hay canal familiar: aviso por WhatsApp
        pendingFamilyAlert = false
        alertFamilyOnWhatsApp()
    } else {
        speak(getString(R.string.kv_sos_family_notified))
    }
}

// ---- Bitácora de alertas (SOS) hacia TalrarixApi ------------------------------

fun MainActivity.logSos(
    name: String,
    result: String,
    caregiverId: String = ""
) {
    // Every chain outcome goes through here with the device token. The result values used in this
    // file are answered, no_answer, helped, cancelled and emergency.
    TalrarixApi.logSosCall(config.deviceToken, name, result, sosMaxAge(), caregiverId)
}

/**
 * Arranca (o reanuda) la cadena de llamada a la familia desde [fromIndex].
 * [newSos] reinicia el inicio de la alerta y sus marcas.
 */
fun MainActivity.startSosEscalation(family: List<Contact>, fromIndex: Int = 0, newSos: Boolean = false) {
    // A zero sosStartedAt means no alert is running. Resuming from the offer dialog passes newSos
    // = false, which keeps sosOffered true so the three-contact cut-off is not applied again.
    if (newSos || sosStartedAt == 0L) {
        sosStartedAt = System.currentTimeMillis()
        sosOffered = false
        sosAnyAnswered = false
    }
    sosQueue = family
    sosIndex = fromIndex
    CallManager.removeListener(sosCallListener)   // idempotente: evita registrarlo dos veces
    CallManager.addListener(sosCallListener)
    // Each start pushes sosHandledCheck back to 5 s from now, so only one is pending.
    sosHandler.removeCallbacks(sosHandledCheck)
    sosHandler.postDelayed(sosHandledCheck, 5_000)
    callSosContact()
}

/** Llama al contacto actual de la cadena y arma sus temporizadores. */
fun MainActivity.callSosContact() {
    // Past the end of the queue, the chain goes straight to the emergency offer.
    val contact = sosQueue.getOrNull(sosIndex)
    if (contact == null) { offerEmergencyAfterFamily(); return }
    // CALLING must be set before dialling, because onSosNewCall adopts the outgoing call only in
    // that phase.
    sosPhase = SosPhase.CALLING

    // Suelta la llamada anterior antes de lanzar la nueva
    releaseSosCall()
    // Reset per call, so "answered" reflects only this contact's call.
    sosActiveAt = 0L

    speak(getString(R.string.kv_calling_family,
        contact.name.ifBlank { contact.phone }))
    // The Call object is not returned here; it is picked up in onSosNewCall when CallManager
    // reports it.
    makeDirectCall(contact.phone)
    // Tope de ring
    sosHandler.removeCallbacks(sosRingTimeout)
    sosHandler.removeCallbacks(sosNoCallCheck)
    sosHandler.postDelayed(sosRingTimeout, 18_000)
    // Comprobación de que la llamada llegó a crearse
    sosHandler.postDelayed(sosNoCallCheck, 10_000)
}

/** Suelta el tracking de la llamada de la cadena (callback) sin colgarla. */
fun MainActivity.releaseSosCall() {
    // Unregistering may throw; the error is ignored and the reference is dropped either way. The
    // call itself keeps running.
    try { sosCall?.unregisterCallback(sosCallCallback) } catch (e: Exception) {}
    sosCall = null
}

/** Nueva llamada del sistema durante una alerta activa. */
fun MainActivity.onSosNewCall() {
    if (!sosEscalating) return
    val call = CallManager.call ?: return
    // Las llamadas ya trackeadas no son nuevas
    if (call == sosCall || call == sosOtherCall) return
    val state = CallManager.stateOf(call)
    // phoneKey normalises numbers so equal phones compare equal. An unknown caller number gives an
    // empty key, which never matches a family contact.
    val key = KioskConfig.phoneKey(CallManager.numberOf(call))
    if (state == Call.STATE_RINGING) {
        // Entrante de un contacto de la familia: se da la alerta por atendida
        // y se cuelga la llamada saliente de la cadena.
        if (key.isNotEmpty() &&
            config.allContacts.any { KioskConfig.phoneKey(it.phone) == key }) {
            // The chain call is captured before stopSosEscalation releases it, so it can still be
            // hung up.
            val pending = sosCall
            stopSosEscalation()
            try { pending?.disconnect() } catch (e: Exception) {}
            return
        }
        // Otra entrante: pausar la cadena salvo que la llamada SOS ya esté activa.
        val current = sosCall
        // A chain call that is already connected keeps going, and the new ringing call is left
        // alone.
        if (current == null || CallManager.stateOf(current) != Call.STATE_ACTIVE) {
            pauseSosForIncoming(call)
        }
        return
    }
    // Saliente hacia el contacto actual de la cadena: se recoge y se trackea.
    val target = sosQueue.getOrNull(sosIndex)
    // Adopts only the first outgoing call while dialling. An empty key is accepted because the
    // number may not be known yet.
    if (sosPhase == SosPhase.CALLING && sosCall == null && target != null &&
        (key.isEmpty() || key == KioskConfig.phoneKey(target.phone))) {
        sosCall = call
        call.registerCallback(sosCallCallback)
        // The callback reports only later changes, so the current state is applied now; a call
        // already active or ended is handled immediately.
        onSosCallState(call)   // estado inicial
        return
    }
    // Saliente ajena a la cadena: se cuelga
    try { call.disconnect() } catch (e: Exception) {}
}

/** Entrante durante la alerta: pausa la cadena, cuelga la llamada SOS y vigila la entrante. */
fun MainActivity.pauseSosForIncoming(call: Call) {
    // sosIndex is not advanced here, so a contact interrupted mid-ring is dialled again after the
    // pause.
    sosPausedFromHelped = sosPhase == SosPhase.HELPED   // al retomar se vuelve a preguntar "¿te ha ayudado?"
    sosPhase = SosPhase.PAUSED
    sosHandler.removeCallbacks(sosRingTimeout)
    sosHandler.removeCallbacks(sosNoCallCheck)
    sosHandler.removeCallbacks(sosStepRunnable)
    dismissSosDialog()
    // The chain call is captured before release so it can still be disconnected.
    val pending = sosCall
    releaseSosCall()
    try { pending?.disconnect() } catch (e: Exception) {}
    trackSosOtherCall(call)
}

/** Vigila la llamada ajena a la cadena; al desconectarse se retoma la cadena. */
fun MainActivity.trackSosOtherCall(call: Call) {
    // Only one non-chain call is tracked at a time; an earlier one is released first.
    releaseSosOtherCall()
    sosOtherCall = call
    call.registerCallback(sosOtherCallback)
    sosHandler.removeCallbacks(sosPauseWatchdog)
    // A call that already ended resumes at once, because its callback would never report the
    // disconnect.
    if (CallManager.stateOf(call) == Call.STATE_DISCONNECTED) {
        // Ya había terminado al empezar a vigilarla
        resumeSosAfterPause()
        return
    }
    // A 5 s watchdog backs up the callback; resumeSosAfterPause re-arms it while the call is still
    // live.
    sosHandler.postDelayed(sosPauseWatchdog, 5_000)
}

/** Retoma la cadena tras la pausa, si ya no queda ninguna llamada viva en el teléfono. */
fun MainActivity.resumeSosAfterPause() {
    // The phase guard makes this idempotent when both the callback and the watchdog fire.
    if (sosPhase != SosPhase.PAUSED) return
    // ¿Sigue viva alguna llamada? No retomar todavía.
    val live = liveCallOnPhone()
    if (live != null) {
        // If another call is now the live one, tracking switches to it; otherwise the watchdog is
        // only re-armed.
        if (live != sosOtherCall) trackSosOtherCall(live)
        else {
            sosHandler.removeCallbacks(sosPauseWatchdog)
            sosHandler.postDelayed(sosPauseWatchdog, 5_000)
        }
        return
    }
    releaseSosOtherCall()
    sosHandler.removeCallbacks(sosPauseWatchdog)
    // The Contact is rebuilt from the saved name and id with an empty phone, so a blank name falls
    // back to the next-step dialog.
    if (sosPausedFromHelped && sosHelpedName.isNotBlank()) {
        // Pausada desde "¿te ha ayudado?": vuelve a esa pregunta
        sosPausedFromHelped = false
        askSosHelped(Contact(sosHelpedName, "", sosHelpedId))
    } else {
        showSosNextStep(resumed = true)
    }
}

fun MainActivity.releaseSosOtherCall() {
    // Mirrors releaseSosCall for the tracked non-chain call: errors are ignored and the call is
    // not hung up.
    try { sosOtherCall?.unregisterCallback(sosOtherCallback) } catch (e: Exception) {}
    sosOtherCall = null
}

fun MainActivity.onSosOtherCallState(call: Call) {
    // Callbacks from a call no longer tracked, or arriving outside a pause, are ignored.
    if (call != sosOtherCall || sosPhase != SosPhase.PAUSED) return
    if (CallManager.stateOf(call) == Call.STATE_DISCONNECTED) resumeSosAfterPause()
}

fun MainActivity.onSosCallState(call: Call) {
    // Callbacks arriving after the phase has left CALLING are ignored, so a finished or paused
    // call is not counted twice.
    if (call != sosCall || sosPhase != SosPhase.CALLING) return
    when (CallManager.stateOf(call)) {
        Call.STATE_ACTIVE -> {
            // Conectada: cortar el tope de ring; la decisión llega al colgar.
            if (sosActiveAt == 0L) sosActiveAt = SystemClock.elapsedRealtime()
            sosHandler.removeCallbacks(sosRingTimeout)
        }
        // "Answered" means the call was ever active: a call that rang and then disconnected leaves
        // sosActiveAt at 0 and counts as no_answer.
        Call.STATE_DISCONNECTED -> sosCallFinished(answered =
            sosActiveAt > 0L)
    }
}

/** La llamada de la cadena terminó: contestada o no. */
fun MainActivity.sosCallFinished(answered: Boolean) {
    if (sosPhase != SosPhase.CALLING) return     // ya resuelta o pausada
    sosHandler.removeCallbacks(sosRingTimeout)
    sosHandler.removeCallbacks(sosNoCallCheck)
    releaseSosCall()
    sosActiveAt = 0L
    // The contact is read before sosIndex advances, so the log and the helped question refer to
    // the call that just ended.
    val contact = sosQueue.getOrNull(sosIndex)
    if (contact != null) logSos(contact.name,
        if (answered) "answered" else "no_answer")
    // The index always advances, so a "no" in the helped dialog moves on to the next contact.
    sosIndex++
    if (answered) sosAnyAnswered = true
    if (answered && contact != null) {
        askSosHelped(contact)                        // ¿te ha ayudado? sí = cortar cadena
        return
    }
    nextOrOffer(afterStep = true)
}

/** Siguiente paso: ofrece emergencias si se acabó la cadena (o tras 3 contactos
 *  en la primera ronda); si no, el cuadro de paso (afterStep) o la llamada directa. */
fun MainActivity.nextOrOffer(afterStep: Boolean) {
    // In the first round the offer comes after three finished contacts, even when more are left.
    // With five contacts, sosIndex reaches 3 and the offer appears; choosing continue sets
    // sosOffered, so indices 3 and 4 follow. With two contacts the offer comes at index 2.
    if (sosIndex >= sosQueue.size || (!sosOffered && sosIndex >= 3)) {
        offerEmergencyAfterFamily()
    } else if (afterStep) {
        showSosNextStep()
    } else {
        callSosContact()
    }
}

/** Cierra el cuadro de decisión si estuviera abierto. */
internal fun MainActivity.dismissSosDialog() {
    // Clearing the reference lets each step open its own dialog without leaving an earlier one on
    // screen.
    sosStepDialog?.dismiss(); sosStepDialog = null
}

/** Cuadro de paso antes de llamar al siguiente contacto: sin respuesta en 4 s la
 *  cadena sigue sola; "Parar" cancela la alerta. */
fun MainActivity.showSosNextStep(speakIt: Boolean = true, resumed: Boolean = false) {
    val next = sosQueue.getOrNull(sosIndex)
    if (next == null) { offerEmergencyAfterFamily(); return }
    // STEP lets pauses and saved state know that a step dialog, not a call, is pending.
    sosPhase = SosPhase.STEP
    val name = next.name.ifBlank { next.phone }
    if (speakIt) speak(getString(
        if (resumed) R.string.kv_sos_resume else R.string.kv_sos_next, name))
    dismissSosDialog()
    // There is no button to go on: the posted sosStepRunnable is the only way forward, and Stop is
    // the only way out.
    sosStepDialog = MaterialAlertDialogBuilder(this)
        .setTitle(getString(
            if (resumed) R.string.k_sos_resume_title else R.string.k_sos_next_title))
        .setMessage(getString(
            if (resumed) R.string.k_sos_resume_msg else R.string.k_sos_next_msg, name))
        .setCancelable(false)
        .setNegativeButton(getString(R.string.k_sos_stop)) { _, _ -> sosImFine() }
        .show()
    sosHandler.removeCallbacks(sosStepRunnable)
    sosHandler.postDelayed(sosStepRunnable, 4_000)
}

/** Tras una llamada contestada: ¿te ha ayudado? Sí = se cierra la cadena (con aviso
 *  familiar pendiente); No = sigue la cadena; Parar = se cancela la alerta. */
fun MainActivity.askSosHelped(contact: Contact, speakIt: Boolean = true) {
    sosPhase = SosPhase.HELPED
    // Name and id are kept in fields so a pause or recreation can ask the same question again.
    sosHelpedName = contact.name.ifBlank { contact.phone }
    sosHelpedId = contact.id
    if (speakIt) speak(getString(R.string.kv_sos_helped, sosHelpedName))
    dismissSosDialog()
    // sosIndex was already advanced in sosCallFinished, so this is true only when another contact
    // remains.
    val hasNext = sosIndex < sosQueue.size
    sosStepDialog = MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.k_sos_helped_title, sosHelpedName))
        .setMessage(getString(
            if (hasNext) R.string.k_sos_helped_msg else R.string.k_sos_helped_msg_last))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.k_sos_helped_yes)) { _, _ ->
            logSos(sosHelpedName, "helped", sosHelpedId)
            // Stopping with alertFamily sends the pending WhatsApp alert only if no call is in
            // progress.
            stopSosEscalation(alertFamily = true)
        }
        .setNegativeButton(getString(R.string.k_sos_helped_no)) { _, _ ->
            sosHandler.removeCallbacks(sosStepRunnable)
            // A "no" dials the next contact straight away, without the step dialog, or goes to the
            // offer.
            nextOrOffer(afterStep = false)
        }
        .setNeutralButton(getString(R.string.k_sos_stop)) { _, _ -> sosImFine() }
        .show()
    sosHandler.removeCallbacks(sosStepRunnable)
    // The same sosStepRunnable serves as a 15 s timeout for this question.
    sosHandler.postDelayed(sosStepRunnable, 15_000)
}

/** Cancelación explícita en cualquier paso: "estoy bien" / botón Stop. */
fun MainActivity.sosImFine() {
    // Logged with an empty name because the cancellation is not tied to a contact.
    logSos("", "cancelled")
    pendingFamilyAlert = false   // sin aviso WA posterior
    stopSosEscalation()
    speak(getString(R.string.kv_sos_stopped))
}

/** Llama al número de emergencias indicado: directamente si se puede, si no pide
 *  pulsar el botón verde. */
fun MainActivity.dialEmergencyNow(number: String) {
    // Same direct-call rules as callEmergency, but for any given number and without the spoken
    // announcement.
    val digits = number.filter { it.isDigit() || it == '+' }
    if (digits.isNotEmpty() && isDefaultDialer()
        && isGranted(Manifest.permission.CALL_PHONE)) {
        try {
            if (isKioskActive()) try { stopLockTask() } catch (e: Exception) {}
            getSystemService(TelecomManager::class.java)?.placeCall(Uri.fromParts("tel", digits, null), null)
            return
        } catch (e: SecurityException) { /* fall through */ }
    }
    speak(getString(R.string.kv_tap_green))
    makeDirectCall(number, dialerOnly = true)
}

/**
 * Sin ayuda confirmada por la familia: ofrece llamar a emergencias, continuar
 * (o reintentar) la cadena, o parar. `sosAnyAnswered` distingue "nadie contestó"
 * de "contestaron pero nadie confirmó ayuda".
 */
fun MainActivity.offerEmergencyAfterFamily(restored: Boolean = false) {
    // Conservar el índice: stopSosEscalation no lo toca, pero se reasigna tras parar.
    val fromIndex = sosIndex
    // stopSosEscalation clears the listener, the timers, the dialog and the phase. OFFER and the
    // index are set only afterwards, so the stop cannot overwrite them.
    stopSosEscalation()
    sosPhase = SosPhase.OFFER
    sosOffered = true
    sosIndex = fromIndex
    // A blank configured number falls back to a fixed default, which is used both in the dialog
    // and in the dial.
    val ec = config.emergencyNumber.ifBlank { "112" }
    // A restored offer skips the log and the speech, so recreation neither logs twice nor repeats
    // the announcement.
    if (!restored) {
        logSos(config.emergencyNumber, "emergency")
        speak(getString(
            if (sosAnyAnswered) R.string.kv_sos_unconfirmed else R.string.kv_sos_nobody, ec))
    }
    // True when the round stopped at the three-contact cut-off with contacts left. After the full
    // list it is false, and the neutral button restarts from contact 0 with the current contact
    // list.
    val canContinue = fromIndex < sosQueue.size   // quedan contactos por probar
    val dialog = MaterialAlertDialogBuilder(this)
        .setTitle(getString(
            if (sosAnyAnswered) R.string.k_sos_unconfirmed_title else R.string.k_sos_nobody_title))
        .setMessage(getString(R.string.k_sos_nobody_msg))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.k_sos_call_emergency, ec)) { _, _ ->
            sosPhase = SosPhase.NONE
            // The phase is cleared before dialling, so nothing treats the emergency call as part
            // of the chain.
            dialEmergencyNow(ec)
        }
        .setNeutralButton(getString(
            if (canContinue) R.string.k_sos_continue else R.string.k_sos_retry)) { _, _ ->
            sosPhase = SosPhase.NONE
            // newSos is not passed, so the alert start and sosOffered are kept and the
            // three-contact cut-off stays off.
            startSosEscalation(
                if (canContinue) sosQueue else config.allContacts,
                fromIndex = if (canContinue) fromIndex else 0)
        }
        .setNegativeButton(getString(R.string.k_sos_stop)) { _, _ ->
            sosPhase = SosPhase.NONE
            sosImFine()
        }
        .show()
    // Emergency button larger and in red
    dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.apply {
        textSize = 22f
        setTextColor(Color.parseColor("#DC2626"))
    }
    // Stored so dismissSosDialog and stopSosEscalation can close it.
    sosStepDialog = dialog
}

/** Alguien ([who]) se ha hecho cargo de la alerta: se para la cadena y se cuelga
 *  la llamada SOS si aún no estaba activa. */
fun MainActivity.sosHandledBy(who: String) {
    // The call is captured before stopSosEscalation releases it.
    val call = sosCall
    val notActive = call != null && CallManager.stateOf(call) != Call.STATE_ACTIVE
    stopSosEscalation(alertFamily = true)
    // Only a call that has not connected is hung up; a connected one is left to continue.
    if (notActive) {
        try { call.disconnect() } catch (e: Exception) {}
    }
    tvVoiceStatus.text = getString(R.string.kv_sos_taken, who)
    speak(getString(R.string.kv_sos_taken, who))
}

/** Para la cadena: listeners, llamadas trackeadas, temporizadores y cuadro. Con
 *  [alertFamily] lanza el aviso WhatsApp pendiente si no hay llamada en curso. */
fun MainActivity.stopSosEscalation(alertFamily: Boolean = false) {
    // The phase goes to NONE first, so late callbacks that check the phase fall through.
    sosPhase = SosPhase.NONE
    CallManager.removeListener(sosCallListener)
    releaseSosCall()
    releaseSosOtherCall()
    sosHandler.removeCallbacks(sosPauseWatchdog)
    sosHandler.removeCallbacks(sosRingTimeout)
    sosHandler.removeCallbacks(sosNoCallCheck)
    sosHandler.removeCallbacks(sosStepRunnable)
    sosHandler.removeCallbacks(sosHandledCheck)
    dismissSosDialog()
    // WhatsApp is opened only when no call exists, and 1.5 s later, so it does not compete with
    // the UI that is closing.
    if (alertFamily && pendingFamilyAlert && CallManager.call == null) {
        pendingFamilyAlert = false
        sosHandler.postDelayed({ alertFamilyOnWhatsApp() }, 1500L)
    }
}

/** Restaura la cadena SOS guardada en [state] y la retoma en su fase tras 1 s. */
fun MainActivity.restoreSosEscalation(state: Bundle) {
    // The phase is saved as an enum ordinal, so the enum's order must stay stable. An out-of-range
    // value gives NONE, and nothing is restored.
    val phase = SosPhase.values().getOrNull(state.getInt("sos_phase")) ?: SosPhase.NONE
    if (phase == SosPhase.NONE) return
    sosStartedAt = state.getLong("sos_started")
    sosOffered = state.getBoolean("sos_offered")
    sosAnyAnswered = state.getBoolean("sos_any_answered")
    sosPausedFromHelped = state.getBoolean("sos_paused_helped")
    // The queue is rebuilt from the current contacts rather than saved, so the restored sosIndex
    // points into this list.
    sosQueue = config.allContacts
    sosIndex = state.getInt("sos_index")
    sosHelpedName = state.getString("sos_helped_name") ?: ""
    sosHelpedId = state.getString("sos_helped_id") ?: ""
    sosHandler.postDelayed({
        // Skipped if a new flow has already set a phase during the 1 s delay, or if the Activity
        // is finishing.
        if (sosPhase != SosPhase.NONE || isFinishing) return@postDelayed
        // The offer dialog places no chain call, so only the other phases need call tracking
        // again.
        if (phase != SosPhase.OFFER) {
            CallManager.addListener(sosCallListener)
            sosHandler.postDelayed(sosHandledCheck, 5_000)
        }
        when (phase) {
            SosPhase.OFFER -> offerEmergencyAfterFamily(restored = true)
            SosPhase.STEP -> showSosNextStep(speakIt = false)
            SosPhase.PAUSED -> {
                val call = CallManager.call
                // The phase is set to PAUSED before the calls that follow, because both of them
                // check it.
                sosPhase = SosPhase.PAUSED
                if (call != null) trackSosOtherCall(call) else resumeSosAfterPause()
            }
            SosPhase.HELPED ->
                askSosHelped(Contact(sosHelpedName, "", sosHelpedId), speakIt = false)
            else -> {
                // Every other phase, CALLING included, resumes the calling step.
                sosPhase = SosPhase.CALLING
                val call = CallManager.call
                val target = sosQueue.getOrNull(sosIndex)
                // ¿La llamada en curso es la del contacto actual de la cadena?
                val isChainCall = if (call != null && target != null) {
                    val key = KioskConfig.phoneKey(CallManager.numberOf(call))
                    key.isEmpty() || key == KioskConfig.phoneKey(target.phone)
                } else false
                // A live call that belongs to neither the chain nor its target pauses the chain
                // around it.
                if (call != null && !isChainCall) {
                    sosPhase = SosPhase.PAUSED
                    trackSosOtherCall(call)
                    return@postDelayed
                }
                // A non-ringing call is adopted as the chain call: an active one is timed from
                // now, and one still dialling gets a new 18 s ring cap.
                if (call != null && CallManager.stateOf(call) != Call.STATE_RINGING) {
                    sosCall = call
                    call.registerCallback(sosCallCallback)
                    if (CallManager.stateOf(call) == Call.STATE_ACTIVE) {
                        sosActiveAt = SystemClock.elapsedRealtime()
                    } else {
                        sosHandler.postDelayed(sosRingTimeout, 18_000)
                    }
                    return@postDelayed
                }
                // With no call left, the saved flag decides the outcome: a call that was connected
                // when state was saved leads to the helped question, otherwise to the next step.
                sosCallFinished(state.getBoolean("sos_answered"))
            }
        }
    }, 1000L)
}

/** Guarda el estado de la cadena SOS en [out]. */
fun MainActivity.saveSosEscalation(out: Bundle) {
    // Saved by ordinal, matching the lookup in restoreSosEscalation.
    out.putInt("sos_phase", sosPhase.ordinal)
    out.putLong("sos_started", sosStartedAt)
    out.putBoolean("sos_offered", sosOffered)
    out.putBoolean("sos_any_answered", sosAnyAnswered)
    out.putBoolean("sos_paused_helped", sosPausedFromHelped)
    out.putInt("sos_index", sosIndex)
    // Stores only whether the current chain call had connected, not its timestamp, because
    // elapsedRealtime values mean nothing after a restart.
    out.putBoolean("sos_answered", sosActiveAt > 0L)
    out.putString("sos_helped_name", sosHelpedName)
    out.putString("sos_helped_id", sosHelpedId)
}
