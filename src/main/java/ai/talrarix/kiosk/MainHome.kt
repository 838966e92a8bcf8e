/*
 * Runs the home screen's own jobs as extensions on MainActivity: the tiles and what they open, the
 * day's medicines with the reminder panel, appointments, the family card and album, the daily
 * check-in, document upload, the subscription overlay, the setup guide and settings page, fall
 * alerts, weather, the WhatsApp badge, night mode and the periodic sync with the backend. Backend
 * calls go through TalrarixApi; its Sync calls run on a plain thread and post back to the UI.
 */
package ai.talrarix.kiosk

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.speech.RecognizerIntent
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

/**
 * Request codes that onHomeResult uses to route results, so each value must stay distinct.
 * REQ_SYSTEM_SPEECH is internal so that other files can launch the system dictation with the same
 * code that onHomeResult expects.
 */
private const val REQ_PERMISSIONS = 2001
private const val REQ_DIALER = 2002
private const val REQ_APPT_PHOTO = 2003
private const val REQ_DOC_PAGE = 2004
internal const val REQ_SYSTEM_SPEECH = 1001

/** Antigüedad máxima del plan del día antes de volver a pedirlo. */
private const val TODAY_MAX_AGE_MS = 5 * 60_000L

/** Tras un toque o una frase del kiosco, el modo noche espera este rato antes de volver. */
private const val NIGHT_AWAY_MS = 5 * 60_000L

/** Países del asistente de configuración: fijan el número de emergencias y el idioma de voz. */
internal val COUNTRIES = listOf(
    Country("ES", "España", "34", "112", "es-ES"),
    Country("MX", "México", "52", "911", "es-MX"),
    Country("AR", "Argentina", "54", "911", "es-AR"),
    Country("CO", "Colombia", "57", "123", "es-CO"),
    Country("US", "United States", "1", "911", "en-US"),
    Country("GB", "United Kingdom", "44", "999", "en-GB"),
    Country("FR", "France", "33", "112", "fr-FR"),
    Country("MA", "المغرب", "212", "15", "ar-MA"),
    Country("OTRO", "", "", "112", "es-ES"),
)

/** Conecta las tiles de la pantalla de inicio. */
fun MainActivity.bindHome() {
    // Each tile hands off to a single extension. renderToday at the end fills the greeting and
    // tiles from whatever plan is already cached, which may still be null.
    findViewById<View>(R.id.btnSos).setOnClickListener { onHelpButton() }
    findViewById<View>(R.id.cardFamily).setOnClickListener { showContactsDialog() }
    findViewById<View>(R.id.tileHomeMeds).setOnClickListener { showMedsPage() }
    findViewById<View>(R.id.tileHomeAppts).setOnClickListener { showAppointmentsPage() }
    findViewById<View>(R.id.tileWhatsApp).setOnClickListener { launchFamilyWhatsApp() }
    findViewById<View>(R.id.tilePhotos).setOnClickListener { openMyPhotos() }
    findViewById<View>(R.id.tileTalk).setOnClickListener { onTalkButton() }
    findViewById<View>(R.id.tileSettings).setOnClickListener { showSettingsPage() }
    findViewById<View>(R.id.btnReminderTaken).setOnClickListener { markReminderTaken() }
    findViewById<View>(R.id.btnReminderLater).setOnClickListener { snoozeReminder() }
    // The chip follows config.demoMode only at bind time. startDemo shows it again when demo mode
    // begins later.
    findViewById<View>(R.id.tvDemoChip).visibility = if (config.demoMode) View.VISIBLE else View.GONE
    renderToday()
}

/** Botón de hablar: abre la escucha, o cuelga la conversación en vivo. */
fun MainActivity.onTalkButton() {
    // While a live conversation runs, the same button stops it and returns, so no new listening
    // starts on that tap.
    if (realtimeActive()) { realtime?.stop(); return }
    // awakeUntil is set ten seconds ahead on the monotonic clock, so wall-clock changes cannot
    // move it.
    awakeUntil = SystemClock.elapsedRealtime() + 10_000L
    // Order of preference: a realtime session first, then on-device, Vosk or cloud listening.
    // Otherwise the system dictation prompt opens, and its text comes back through onHomeResult
    // under REQ_SYSTEM_SPEECH.
    when {
        canUseRealtime() -> startRealtime(firstUserText = null)
        isSpeechAvailableOnDevice || useVosk() || useCloudVoice() -> startListeningSafe()
        else -> triggerSystemSpeechPrompt()
    }
}

/** Resultados de la cámara y del dictado del sistema. */
fun MainActivity.onHomeResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Any result that is not RESULT_OK is dropped before the request code is checked. A cancelled
    // camera therefore adds no document page and reads no appointment.
    if (resultCode != android.app.Activity.RESULT_OK) return
    when (requestCode) {
        // Only the recognizer's first hypothesis is passed on. A missing intent or an empty result
        // list yields null, and nothing happens.
        REQ_SYSTEM_SPEECH -> data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()?.let { processVoiceCommand(it, true) }
        // A null from photoBase64 (no thumbnail in the result) skips reading the appointment.
        REQ_APPT_PHOTO -> photoBase64(data)?.let { readAppointment(it) }
        REQ_DOC_PAGE -> photoBase64(data)?.let { addDocumentPage(it) }
    }
}

/** La miniatura que devuelve la cámara, en JPEG y base64. */
private fun photoBase64(data: Intent?): String? {
    // Bundle.get is deprecated, hence the suppression. The "data" extra is the small thumbnail
    // that ACTION_IMAGE_CAPTURE returns, and a missing or non-Bitmap value gives null.
    @Suppress("DEPRECATION")
    val bitmap = data?.extras?.get("data") as? Bitmap ?: return null
    val out = ByteArrayOutputStream()
    // JPEG at quality 85. NO_WRAP keeps the base64 text on one line with no newlines.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

// ---- El plan del día ----------------------------------------------------------

/** Carga el plan del día; sin [force] solo si el que hay es viejo. */
fun MainActivity.refreshToday(force: Boolean) {
    // With no token and demo data off, the plan is cleared and rendered empty without any request.
    val token = config.deviceToken
    if (token.isBlank() && !DemoData.enabled) { today = null; renderToday(); return }
    // Cached plans are reused for five minutes. For example, loaded at 1,000,000 ms and checked at
    // 1,200,000 ms gives 200,000 < 300,000, so no fetch happens. force skips this check.
    if (!force && today != null && SystemClock.elapsedRealtime() - todayLoadedAt < TODAY_MAX_AGE_MS) {
        renderToday(); return
    }
    TalrarixApi.today(token) { result ->
        when (result) {
            is TalrarixApi.Result.Ok -> {
                // The plan and its load time are stored together. The time uses elapsedRealtime to
                // match the age check above.
                today = result.value
                todayLoadedAt = SystemClock.elapsedRealtime()
            }
            // The backend no longer knows this token, so the link is torn down.
            TalrarixApi.Result.Unlinked -> onUnlinked()
            // La demo que el backend rechaza (p. ej. 402) sigue con los datos locales.
            is TalrarixApi.Result.Error -> if (config.demoMode && token.isNotBlank()) { config.deviceToken = ""; refreshToday(true) }
        }
        // Rendering runs after every outcome, errors included, so the last good plan stays on
        // screen. The subscription state is re-checked each time as well.
        renderToday()
        renderSubscription()
    }
}

/** El backend ya no reconoce la tableta. */
fun MainActivity.onUnlinked() {
    // After the link is cleared, the cached plan is dropped. renderSubscription and
    // refreshSetupWizard then re-run so the overlay, the lock-screen QR and the setup button
    // follow the new link state.
    config.unlinkFromTalrarix()
    today = null
    renderSubscription()
    refreshSetupWizard()
    speak(getString(R.string.kv_unlinked_tablet))
}

/** Tiles de medicinas y citas, saludo y panel de recordatorio. */
fun MainActivity.renderToday() {
    // The plan is read once into t so that the null checks below hold for the whole method.
    val t = today
    // The greeting name is the backend userName if it is not blank, else firstName(), else none.
    // For example, userName "" with firstName "Ana" greets Ana.
    val name = t?.userName?.ifBlank { null } ?: firstName().ifBlank { null }
    findViewById<TextView>(R.id.tvGreeting).text =
        if (name != null) getString(R.string.k_hello_name, name) else getString(R.string.k_hello)
    // The meds tile shows taken versus total doses. For example, 2 of 3 taken formats k_meds_count
    // with 2 and 3. With no plan it shows the plain label.
    findViewById<TextView>(R.id.tvHomeMeds).text = if (t == null) getString(R.string.k_meds)
    else getString(R.string.k_meds_count, t.allMeds.count { it.taken }, t.allMeds.size)
    // The next appointment is the earliest one starting now or later. Past appointments are
    // ignored, and if none remain the tile shows its plain label.
    val next = t?.appointments?.filter { it.startsAtMillis >= System.currentTimeMillis() }
        ?.minByOrNull { it.startsAtMillis }
    findViewById<TextView>(R.id.tvHomeAppts).text = if (next == null) getString(R.string.k_appts)
    else getString(R.string.k_appts_next, appointmentWhen(next.startsAtMillis))
    // The reminder is re-evaluated on every render so it always reflects the newest plan.
    checkReminder()
}

/**
 * Weekday and month names are formatted in the voice locale, so the text matches the spoken
 * language.
 */
internal fun MainActivity.appointmentWhen(millis: Long): String =
    SimpleDateFormat("EEEE d MMMM, HH:mm", config.voiceLocale).format(Date(millis))

/** Muestra (y dice) el recordatorio de la toma que toca, salvo si se pospuso. */
fun MainActivity.checkReminder() {
    // Only the plan's nextMed can raise a reminder. Other doses never show here.
    val med = today?.nextMed
    // The current time is taken as minutes since midnight. For example, 14:35 gives 14*60+35 =
    // 875.
    val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
    // A dose is due when it exists, is not taken, its minuteOfDay is at or before now, and it is
    // not the snoozed dose inside its snooze window. A dose with no minuteOfDay counts as
    // Int.MAX_VALUE and is never due. For example, 840 (14:00) at 875 is due.
    val due = med != null && !med.taken && (med.minuteOfDay ?: Int.MAX_VALUE) <= now &&
        !(med.key == snoozedKey && SystemClock.elapsedRealtime() < snoozedUntil)
    // Hiding the panel clears reminderKey, so the same dose shows and speaks again the next time
    // it becomes due.
    if (!due) { reminderPanel.visibility = View.GONE; reminderKey = ""; return }
    val speech = reminderSpeech(med)
    findViewById<TextView>(R.id.tvReminder).text = speech
    // Speech fires only when the dose key changes. Repeated renders of the same dose refresh the
    // text silently.
    if (reminderKey != med.key) {
        reminderKey = med.key
        reminderPanel.visibility = View.VISIBLE
        speak(speech)
    }
}

/**
 * This acts on the same nextMed that checkReminder shows. With no plan or no next dose, nothing
 * happens.
 */
fun MainActivity.markReminderTaken() {
    val med = today?.nextMed ?: return
    setMedTaken(med, true)
}

/** «Más tarde»: el recordatorio vuelve dentro de diez minutos. */
fun MainActivity.snoozeReminder() {
    // The key is stored so that checkReminder holds back only this dose. It stays blank when there
    // is no next dose.
    snoozedKey = today?.nextMed?.key ?: ""
    // The snooze lasts ten minutes on the monotonic clock.
    snoozedUntil = SystemClock.elapsedRealtime() + 10 * 60_000L
    reminderPanel.visibility = View.GONE
    // reminderKey is reset so that when the snooze ends, checkReminder shows the panel and speaks
    // again.
    reminderKey = ""
    speak(getString(R.string.k_snoozed))
}

/**
 * The backend answers with the updated plan, which replaces today and resets its age. Confirmation
 * is spoken only when a dose is marked taken. then runs only on success, so a caller's page stays
 * open on errors or unlink.
 */
internal fun MainActivity.setMedTaken(med: TodayMed, taken: Boolean, then: () -> Unit = {}) {
    TalrarixApi.setTaken(config.deviceToken, med.id, med.dose, taken) { result ->
        when (result) {
            is TalrarixApi.Result.Ok -> {
                today = result.value
                todayLoadedAt = SystemClock.elapsedRealtime()
                if (taken) speak(getString(R.string.k_taken_ok))
                renderToday()
                then()
            }
            TalrarixApi.Result.Unlinked -> onUnlinked()
            is TalrarixApi.Result.Error -> speak(getString(R.string.kv_offline))
        }
    }
}

/** Las tomas del día: tocar una la marca o desmarca. */
fun MainActivity.showMedsPage() {
    // Without a plan, the page does not open and a spoken notice is given instead.
    val t = today ?: run { speak(getString(R.string.k_no_plan)); return }
    logActivity("meds")
    val page = fullPage(getString(R.string.k_meds))
    for (med in t.allMeds) {
        // The label joins time, name and detail, dropping null parts and a blank detail. For
        // example: "08:00 · Name · 1 tablet".
        val label = listOfNotNull(med.time, med.label, med.detail.ifBlank { null }).joinToString(" · ")
        addPageButton(page, pageButton((if (med.taken) "✓ " else "") + label,
            if (med.taken) "#2E7D32" else "#0055FF") {
            // Buttons hold the old TodayMed objects, so after a successful toggle the page is
            // closed and rebuilt from the new plan.
            setMedTaken(med, !med.taken) { page.dialog.dismiss(); showMedsPage() }
        })
    }
    addPageButton(page, pageButton(getString(R.string.kc_close), "#5B6B82") { page.dialog.dismiss() })
    page.dialog.show()
}

// ---- Citas ------------------------------------------------------------------------

fun MainActivity.showAppointmentsPage() {
    // The visit is logged before the page is built.
    logActivity("appointments")
    val page = fullPage(getString(R.string.k_appts))
    // Unlike the home tile, this list includes past appointments. All are sorted by start time.
    val appts = today?.appointments.orEmpty().sortedBy { it.startsAtMillis }
    // An empty list shows a single notice and no delete buttons.
    if (appts.isEmpty()) page.body.addView(TextView(this).apply {
        setText(R.string.k_no_appts); textSize = 22f
    })
    for (a in appts) {
        page.body.addView(TextView(this).apply {
            // Each entry lists the date, doctor and place on separate lines, skipping blank parts.
            text = listOf(appointmentWhen(a.startsAtMillis), a.doctor, a.place).filter { it.isNotBlank() }
                .joinToString("\n")
            textSize = 22f
            setPadding(0, 24, 0, 0)
        })
        // Only appointments with a non-blank id get a delete button. Success closes the page and
        // forces a plan reload. Failure speaks offline and leaves the page open.
        if (a.id.isNotBlank()) addPageButton(page, pageButton(getString(R.string.k_appt_delete), "#C62828") {
            TalrarixApi.deleteAppointment(config.deviceToken, a.id) { ok ->
                if (ok) {
                    page.dialog.dismiss()
                    speak(getString(R.string.kv_removed))
                    refreshToday(true)
                } else speak(getString(R.string.kv_offline))
            }
        })
    }
    // The photo option needs a device token. The page closes first, and the photo returns through
    // onHomeResult under REQ_APPT_PHOTO to readAppointment.
    if (config.deviceToken.isNotBlank()) addPageButton(page, pageButton(getString(R.string.k_appt_add_photo), "#0055FF") {
        page.dialog.dismiss()
        takePhoto(REQ_APPT_PHOTO)
    })
    addPageButton(page, pageButton(getString(R.string.kc_close), "#5B6B82") { page.dialog.dismiss() })
    page.dialog.show()
}

/** La foto de una cita: el backend la lee, se confirma lo leído y se guarda. */
fun MainActivity.readAppointment(imageB64: String) {
    // The spoken acknowledgement comes before the backend read, which returns the parsed
    // appointment as JSON or null.
    speak(getString(R.string.kv_photo_taken))
    TalrarixApi.readAppointmentPhoto(config.deviceToken, imageB64) { read ->
        if (read == null) { speak(getString(R.string.kv_retry)); return@readAppointmentPhoto }
        // optLong and optString give 0 and "" for missing keys. Blank parts are then filtered out
        // of the summary.
        val summary = listOf(appointmentWhen(read.optLong("starts_at_ms")), read.optString("doctor"), read.optString("place"))
            .filter { it.isNotBlank() }.joinToString("\n")
        // The confirm dialog sends the same JSON back through addAppointment on Save. Cancel
        // discards it without saving.
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.k_appt_confirm))
            .setMessage(summary)
            .setPositiveButton(getString(R.string.k_save)) { _, _ ->
                TalrarixApi.addAppointment(config.deviceToken, read) { ok ->
                    speak(getString(if (ok) R.string.kv_photo_saved else R.string.kv_retry))
                    // After a save, the plan is forced to reload so the new appointment reaches
                    // the tile.
                    if (ok) refreshToday(true)
                }
            }
            .setNegativeButton(getString(R.string.kc_cancel), null)
            .show()
    }
}

// ---- Familia ------------------------------------------------------------------------

/** La tarjeta de la familia con los nombres que se pueden llamar. */
fun MainActivity.refreshContacts() {
    // A contact with a blank name is shown by phone number instead.
    val names = config.allContacts.map { it.name.ifBlank { it.phone } }
    // The safe call skips the update when the layout has no tvFamily. At most four names are
    // listed, so six contacts show only the first four.
    findViewById<TextView>(R.id.tvFamily)?.text =
        if (names.isEmpty()) getString(R.string.k_family_empty)
        else getString(R.string.k_family_call, names.take(4).joinToString(", "))
}

/** Trae la familia del backend a los contactos del kiosco. */
fun MainActivity.syncFamilyContacts(force: Boolean) {
    // Family sync needs a real token and is skipped in demo mode.
    val token = config.deviceToken
    if (token.isBlank() || config.demoMode) return
    // The same five-minute age limit as the plan applies. A familyLoadedAt of 0 means never
    // loaded, so the first call always fetches.
    if (!force && SystemClock.elapsedRealtime() - familyLoadedAt < TODAY_MAX_AGE_MS && familyLoadedAt > 0L) return
    TalrarixApi.family(token) { result ->
        when (result) {
            is TalrarixApi.Result.Ok -> {
                // The backend list replaces config.familyContacts, and the card is redrawn. On
                // Error the existing contacts are kept silently.
                familyLoadedAt = SystemClock.elapsedRealtime()
                config.familyContacts = result.value
                refreshContacts()
            }
            TalrarixApi.Result.Unlinked -> onUnlinked()
            is TalrarixApi.Result.Error -> {}
        }
    }
}

/** El álbum de fotos que manda la familia. */
fun MainActivity.openMyPhotos() {
    // Without a token, the spoken message names the contact in slot 0 and nothing is fetched.
    val token = config.deviceToken
    if (token.isBlank()) { speak(getString(R.string.kv_need_link_to_chat, config.contact(0).name)); return }
    logActivity("photos")
    TalrarixApi.photos(token) { result ->
        val photos = (result as? TalrarixApi.Result.Ok)?.value
        // Any non-Ok result and an empty album both end with the same no-photos message.
        if (photos.isNullOrEmpty()) { speak(getString(R.string.k_no_photos)); return@photos }
        val page = fullPage(getString(R.string.k_photos))
        for (p in photos) {
            // An empty ImageView and its caption are added at once, so the page layout is in place
            // before any image arrives.
            val image = ImageView(this).apply { adjustViewBounds = true }
            page.body.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            page.body.addView(TextView(this).apply {
                text = listOf(p.caption, p.from).filter { it.isNotBlank() }.joinToString(" — ")
                textSize = 20f
            })
            // Each photo downloads on its own thread. A null download or undecodable bytes leave
            // that ImageView empty.
            Thread {
                val bytes = TalrarixApi.photoBytes(token, p.id)
                val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                runOnUiThread { bitmap?.let { image.setImageBitmap(it) } }
            }.start()
        }
        addPageButton(page, pageButton(getString(R.string.kc_close), "#5B6B82") { page.dialog.dismiss() })
        // The page shows immediately, and images fill in as their threads finish.
        page.dialog.show()
    }
}

// ---- Check-in, documentos y sincronización ----------------------------------------------

/** Una vez al día, a partir de las 10, pregunta cómo está. */
fun MainActivity.maybeCheckin() {
    // The day key uses Locale.ROOT so its format does not change with the language. It is compared
    // with lastCheckinDay.
    val day = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(Date())
    // The check-in only asks when linked, not yet answered today, no check-in or SOS dialog is
    // open, and the hour is 10 or later. For example, at 9:59 it returns.
    if (!config.isLinkedToTalrarix || config.lastCheckinDay == day || checkinDialog != null ||
        sosDialog != null || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 10) return
    // Each pair maps the value sent to the backend to the label shown.
    val answers = listOf("bien" to R.string.k_checkin_good, "regular" to R.string.k_checkin_ok,
        "mal" to R.string.k_checkin_bad)
    // The dismiss listener clears checkinDialog, so a later sync can ask again if the answer was
    // not saved.
    checkinDialog = MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.k_checkin_title))
        .setItems(answers.map { getString(it.second) }.toTypedArray()) { _, i ->
            val answer = answers[i].first
            // lastCheckinDay is set only when the backend accepts, so a failed send is asked again
            // on a later sync the same day.
            TalrarixApi.checkin(config.deviceToken, answer) { ok ->
                if (ok) config.lastCheckinDay = day
                // The reply is spoken whatever the backend answered: sympathy for "mal", thanks
                // otherwise.
                speak(getString(if (answer == "mal") R.string.k_checkin_sorry else R.string.k_checkin_thanks))
            }
        }
        .setOnDismissListener { checkinDialog = null }
        .show()
    // The question is spoken after the dialog appears.
    speak(getString(R.string.k_checkin_title))
}

/** Fotografiar un documento página a página y enviarlo. */
fun MainActivity.startDocumentUpload() {
    // Earlier pages are discarded so each upload starts a new document.
    documentPages.clear()
    takePhoto(REQ_DOC_PAGE)
}

/** Abre la cámara; su foto vuelve por onHomeResult con [requestCode]. */
private fun MainActivity.takePhoto(requestCode: Int) {
    // When the camera intent cannot be launched, a retry message is spoken instead.
    if (!launchExternalIntentForResult(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), requestCode))
        speak(getString(R.string.kv_retry))
}

/**
 * Each photo adds one page, and the dialog title shows the running count. "More" reopens the
 * camera, which returns here. Cancel discards all pages.
 */
fun MainActivity.addDocumentPage(page: String) {
    documentPages.add(page)
    MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.k_doc_pages, documentPages.size))
        .setPositiveButton(getString(R.string.k_doc_send)) { _, _ ->
            val pages = documentPages.toList()
            // The list is copied and cleared before uploading, so a new document can start while
            // the send is in flight.
            documentPages.clear()
            // The voice locale's language code travels with the pages. A successful reply value is
            // spoken inside k_doc_sent.
            TalrarixApi.uploadDocument(config.deviceToken, pages, config.voiceLocale.language) { r ->
                speak(if (r is TalrarixApi.Result.Ok) getString(R.string.k_doc_sent, r.value)
                else getString(R.string.kv_offline))
            }
        }
        .setNeutralButton(getString(R.string.k_doc_more)) { _, _ -> takePhoto(REQ_DOC_PAGE) }
        .setNegativeButton(getString(R.string.kc_cancel)) { _, _ -> documentPages.clear() }
        .show()
}

/** Ajustes, estado y suscripción con el backend, fuera del hilo principal. */
fun MainActivity.syncWithBackend() {
    // These steps run first, each with its own guards, so they still happen in demo mode or when
    // unlinked.
    refreshToday(false)
    syncFamilyContacts(false)
    checkNightMode()
    maybeCheckin()
    val token = config.deviceToken
    // The background part needs a real linked token and does not run in demo mode.
    if (token.isBlank() || config.demoMode) return
    // The application context is captured for the thread, which reads battery and network state
    // with it.
    val app = applicationContext
    // The blocking calls run in sequence on one thread: subscription, incoming call, remote
    // settings, then a status report with battery, charging and online state.
    Thread {
        val subscription = TalrarixApi.subscriptionStatus(token)
        val incoming = TalrarixApi.incomingCallSync(token)
        val applied = RemoteSettings.sync(config)
        val (level, charging) = DeviceWatch.battery(app)
        TalrarixApi.status(token, JSONObject().put("battery", level).put("charging", charging)
            .put("online", DeviceWatch.isOnline(app)))
        runOnUiThread {
            // A null subscription keeps the previous flag. Any value other than "active" marks the
            // plan expired.
            if (subscription != null) config.subscriptionExpired = subscription != "active"
            renderSubscription()
            // Passing null dismisses a ringing dialog, so a call that stopped ringing on the
            // backend disappears at the next sync.
            ringFamilyCall(incoming)
            // Only when remote settings changed are the contacts redrawn and the fall detector
            // started or stopped to match config. A null detector is skipped.
            if (applied) {
                refreshContacts()
                if (config.fallDetection) fallDetector?.start() else fallDetector?.stop()
            }
        }
    }.start()
}

/** Aviso de suscripción caducada sobre la doctora; la voz queda parada. Y el QR de la pantalla de bloqueo. */
fun MainActivity.renderSubscription() {
    // Expiry counts only while linked, so an unlinked tablet never shows the overlay.
    val expired = config.isLinkedToTalrarix && config.subscriptionExpired
    // The overlay goes into doctorView's own parent, at doctorView's index, so it takes the
    // doctor's place on screen.
    val home = doctorView.parent as ViewGroup
    // The overlay is created only once. The null check keeps repeated calls from stacking
    // overlays. Voice stops while it shows.
    if (expired && subscriptionOverlay == null) {
        subscriptionOverlay = TextView(this).apply {
            setText(R.string.k_subscription_expired)
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#1A2B4C"))
            setPadding(32, 48, 32, 48)
        }
        home.addView(subscriptionOverlay, home.indexOfChild(doctorView))
        doctorView.visibility = View.GONE
        stopVoiceEngine()
    } else if (!expired && subscriptionOverlay != null) {
        home.removeView(subscriptionOverlay)
        subscriptionOverlay = null
        doctorView.visibility = View.VISIBLE
        if (isVoicePermissionGranted) startVoiceEngine()
    }
    // El QR de emergencia en la pantalla de bloqueo sigue al vínculo.
    val linked = config.isLinkedToTalrarix
    // The lock-screen QR is requested only while linked and not yet set. lockPassportSet takes
    // LockPassport's result, so a failure retries on the next call.
    if (linked && !config.lockPassportSet) {
        TalrarixApi.emergencyUrl(config.deviceToken) { r ->
            if (r is TalrarixApi.Result.Ok) LockPassport.apply(this, r.value) { ok -> config.lockPassportSet = ok }
        }
    } else if (!linked && config.lockPassportSet) {
        // Once unlinked, the QR is removed and the flag cleared so a later link sets it again.
        LockPassport.clear(this)
        config.lockPassportSet = false
    }
}

// ---- Guía de configuración y ajustes ------------------------------------------------------

internal fun MainActivity.setupSteps(): List<SetupStep> = listOf(
    SetupStep(R.string.ks_country, R.string.ks_country_body, true, { config.country.isNotBlank() }) { showCountryDialog() },
    SetupStep(R.string.ks_contacts, R.string.ks_contacts_body, true, { config.allContacts.isNotEmpty() }) { showContactsEditor() },
    SetupStep(R.string.ks_permissions, R.string.ks_permissions_body, true, {
        // The step is done only when every permission in PERMISSIONS is granted. The action
        // requests them all at once.
        PERMISSIONS.all { isGranted(it) }
    }) { requestPermissions(PERMISSIONS, REQ_PERMISSIONS) },
    SetupStep(R.string.ks_dialer, R.string.ks_dialer_body, false, { isDefaultDialer() }) {
        // The dialer role request exists only on Android Q and later. On older versions this
        // action does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getSystemService(RoleManager::class.java)
            ?.let { launchExternalIntentForResult(it.createRequestRoleIntent(RoleManager.ROLE_DIALER), REQ_DIALER) }
    },
    SetupStep(R.string.ks_link, R.string.ks_link_body, false, { config.isLinkedToTalrarix || config.demoMode }) {
        // The link step counts as done when linked or in demo mode. Its dialog offers linking or
        // starting the demo.
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.ks_link))
            .setMessage(getString(R.string.ks_link_body))
            .setPositiveButton(getString(R.string.kc_link)) { _, _ -> showTalrarixLinkDialog() }
            .setNeutralButton(getString(R.string.ks_demo)) { _, _ -> startDemo() }
            .show()
    },
    SetupStep(R.string.ks_notifications, R.string.ks_notifications_body, false, { WhatsAppNotifications.isEnabled(this) }) {
        // Both remaining steps open system settings screens. Their done checks ask the services
        // whether they are enabled.
        launchExternalIntent(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    },
    SetupStep(R.string.ks_accessibility, R.string.ks_accessibility_body, false, { SosWhatsAppService.isEnabled(this) }) {
        launchExternalIntent(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    },
).sortedByDescending { it.required }

/**
 * These are requested together under REQ_PERMISSIONS by the permissions step.
 */
private val PERMISSIONS = arrayOf(
    Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.CAMERA,
)

/** El botón de la guía muestra el primer paso pendiente (los obligatorios primero). */
fun MainActivity.refreshSetupWizard() {
    // The safe call skips this when the layout has no setup button.
    val button = findViewById<TextView>(R.id.btnSetup) ?: return
    // sortedByDescending is stable, so required steps come first in their listed order. Steps
    // whose title is in skippedSteps are passed over.
    val step = setupSteps().firstOrNull { !it.done() && it.title !in skippedSteps }
    // With nothing pending, the button is hidden.
    if (step == null) { button.visibility = View.GONE; return }
    button.visibility = View.VISIBLE
    button.text = getString(R.string.ks_next_step, getString(step.title))
    // The listener captures the step found on this call. Each refresh rebinds it. Only optional
    // steps get "Later", so required ones keep the button until done.
    button.setOnClickListener {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(step.title))
            .setMessage(getString(step.body))
            .setPositiveButton(getString(R.string.ks_do_it)) { _, _ -> step.action() }
            .setNegativeButton(getString(R.string.kc_cancel), null)
            .apply { if (!step.required) setNeutralButton(getString(R.string.ks_later)) { _, _ -> skippedSteps += step.title; refreshSetupWizard() } }
            .show()
    }
}

/**
 * Picking a country sets its code, emergency number and voice locale, rebuilds voiceWords for that
 * language and applies it. For example, "MX" sets 911 and es-MX.
 */
fun MainActivity.showCountryDialog() {
    MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.ks_country))
        .setItems(COUNTRIES.map { it.toString() }.toTypedArray()) { _, i ->
            val c = COUNTRIES[i]
            config.country = c.code
            config.emergencyNumber = c.emergency
            config.voiceLocale = c.locale
            voiceWords = VoiceWords.forLanguage(c.locale.language)
            applyVoiceLanguage()
            refreshSetupWizard()
        }
        .show()
}

/** Los tres contactos del kiosco y el canal de WhatsApp de la familia. */
fun MainActivity.showContactsEditor() {
    // field creates an EditText and appends it to the page body, so screen order is creation
    // order: name/phone per slot, then group, then alert number.
    val page = fullPage(getString(R.string.ks_contacts))
    fun field(hint: Int, value: String, type: Int) = EditText(this).apply {
        setHint(hint); setText(value); inputType = type; textSize = 22f
        page.body.addView(this)
    }
    // Each of KioskConfig.SLOTS slots gets a name and phone pair prefilled from config.
    val rows = (0 until KioskConfig.SLOTS).map { i ->
        val c = config.contact(i)
        field(R.string.ks_contact_name, c.name, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS) to
            field(R.string.ks_contact_phone, c.phone, InputType.TYPE_CLASS_PHONE)
    }
    val group = field(R.string.ks_wa_group, config.familyGroupName, InputType.TYPE_CLASS_TEXT)
    val alert = field(R.string.ks_wa_number, config.familyAlertNumber, InputType.TYPE_CLASS_PHONE)
    addPageButton(page, pageButton(getString(R.string.k_save), "#2E7D32") {
        // Save writes every slot with trimmed text, blank ones included, so emptying a field
        // clears that contact.
        rows.forEachIndexed { i, (n, p) ->
            config.setContact(i, Contact(n.text.toString().trim(), p.text.toString().trim()))
        }
        config.familyGroupName = group.text.toString().trim()
        config.familyAlertNumber = alert.text.toString().trim()
        page.dialog.dismiss()
        refreshContacts()
        refreshSetupWizard()
    })
    // Cancel closes the page without writing anything.
    addPageButton(page, pageButton(getString(R.string.kc_cancel), "#5B6B82") { page.dialog.dismiss() })
    page.dialog.show()
}

/** Modo demo: un paciente de prueba del backend, o los datos locales si no hay conexión. */
fun MainActivity.startDemo() {
    // Demo mode is switched on in both config and DemoData, and the local demo data is reset.
    config.demoMode = true
    DemoData.enabled = true
    DemoData.reset()
    findViewById<View>(R.id.tvDemoChip).visibility = View.VISIBLE
    // A backend demo token replaces deviceToken on success. Either way, the setup button refreshes
    // and the plan reload is forced.
    TalrarixApi.demoDevice { result ->
        if (result is TalrarixApi.Result.Ok) config.deviceToken = result.value
        refreshSetupWizard()
        refreshToday(true)
    }
}

/** Los ajustes que no tienen otro sitio: vínculo, familia, voz, ubicación, kiosco. */
fun MainActivity.showSettingsPage() {
    // item closes the settings page before running its action, so each action opens on a clear
    // screen.
    val page = fullPage(getString(R.string.k_settings))
    fun item(text: String, color: String = "#0055FF", action: () -> Unit) =
        addPageButton(page, pageButton(text, color) { page.dialog.dismiss(); action() })
    item(getString(R.string.kc_link_title)) { showTalrarixLinkDialog() }
    // The family QR and document upload are offered only while linked.
    if (config.isLinkedToTalrarix) {
        item(getString(R.string.kc_add_family)) { showAddFamilyQr() }
        item(getString(R.string.k_doc_upload)) { startDocumentUpload() }
    }
    item(getString(R.string.ks_contacts)) { showContactsEditor() }
    item(getString(R.string.ks_country)) { showCountryDialog() }
    // The reminder text is saved trimmed. Cancel leaves it unchanged.
    item(getString(R.string.k_meds_reminder)) {
        val field = EditText(this).apply { setText(config.medsReminder); textSize = 22f }
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.k_meds_reminder))
            .setView(field)
            .setPositiveButton(getString(R.string.k_save)) { _, _ -> config.medsReminder = field.text.toString().trim() }
            .setNegativeButton(getString(R.string.kc_cancel), null)
            .show()
    }
    // The label shows the current state. Tapping flips it, tells the backend, and syncs the
    // location service.
    item(getString(if (config.shareLocation) R.string.k_location_on else R.string.k_location_off)) {
        config.shareLocation = !config.shareLocation
        TalrarixApi.setLocationSharing(config.deviceToken, config.shareLocation)
        LocationShareService.sync(this)
    }
    item(getString(R.string.k_voice_tester)) { showVoiceSimulatorDialog() }
    // The kiosk release option appears only for the device owner. Exceptions from stopLockTask are
    // ignored so KioskPolicy.release still runs.
    if (KioskPolicy.isDeviceOwner(this)) item(getString(R.string.k_kiosk_release), "#C62828") {
        try { stopLockTask() } catch (e: Exception) { }
        KioskPolicy.release(this)
    }
    // Close has an empty action. item has already dismissed the page.
    item(getString(R.string.kc_close), "#5B6B82") {}
    page.dialog.show()
}

// ---- Caídas, tiempo, WhatsApp y modo noche -------------------------------------------------

/** Caída detectada: se pregunta; sin respuesta en 30 s arranca la cuenta atrás del SOS. */
fun MainActivity.onFall() {
    // Only one fall dialog at a time, and none while the SOS dialog is up.
    if (fallDialog != null || sosDialog != null) return
    // The timeout runnable dismisses the dialog and starts the SOS countdown. Its dismiss listener
    // then clears fallDialog.
    val timeout = Runnable { fallDialog?.dismiss(); showSosCountdown(10) }
    fallDialog = MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.k_fall_title))
        .setMessage(getString(R.string.k_fall_speech))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.k_fall_ok)) { _, _ -> speak(getString(R.string.k_fall_glad)) }
        .setNegativeButton(getString(R.string.k_help)) { _, _ -> showSosCountdown(10) }
        .setOnDismissListener { sosHandler.removeCallbacks(timeout); fallDialog = null }
        .show()
    // The night overlay is removed so the dialog can be seen, and the question is spoken as
    // urgent.
    hideNightMode()
    speak(getString(R.string.k_fall_speech), urgent = true)
    // The dismiss listener removes this runnable whatever closes the dialog, so an answer within
    // 30 seconds cancels the countdown.
    sosHandler.postDelayed(timeout, 30_000L)
}

/** El tiempo de donde está la tableta; sin ubicación, sin tile. */
fun MainActivity.showWeather() {
    // Without location permission, nothing happens and the tile keeps its current visibility.
    if (!LocationShareService.hasLocationPermission(this)) return
    // A null last location leaves the tile alone. If the fused lookup fails, the code falls back
    // to the network provider, then GPS.
    fusedLocationClient.lastLocation
        .addOnSuccessListener { loc -> if (loc != null) fetchWeather(loc.latitude, loc.longitude) }
        .addOnFailureListener {
            val lm = getSystemService(LocationManager::class.java)
            // A SecurityException is treated as no location.
            val loc = try { lm?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: lm?.getLastKnownLocation(LocationManager.GPS_PROVIDER) } catch (e: SecurityException) { null }
            if (loc != null) fetchWeather(loc.latitude, loc.longitude)
        }
}

/**
 * A null weather result hides the tile. Otherwise the text and the top icon are set and the tile
 * is shown.
 */
private fun MainActivity.fetchWeather(lat: Double, lon: Double) {
    WeatherApi.fetch(lat, lon) { w ->
        val tile = findViewById<View>(R.id.tileWeather)
        if (w == null) { tile.visibility = View.GONE; return@fetch }
        findViewById<TextView>(R.id.tvWeather).apply {
            text = getString(R.string.k_weather, w.temperature, getString(w.label))
            setCompoundDrawablesWithIntrinsicBounds(0, w.icon, 0, 0)
        }
        tile.visibility = View.VISIBLE
    }
}

/**
 * A count of zero or less shows the plain label instead of the badge.
 */
fun MainActivity.showWhatsAppBadge(count: Int) {
    findViewById<TextView>(R.id.tvWhatsApp)?.text =
        if (count > 0) getString(R.string.k_whatsapp_badge, count) else getString(R.string.k_whatsapp)
}

/** De noche, con el modo noche activado, un reloj tenue tapa la pantalla; un toque lo quita. */
fun MainActivity.checkNightMode() {
    // Night runs from 22:00 to 06:59. For example, hour 23 is night and hour 7 is not.
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val night = config.nightMode && (hour >= 22 || hour < 7)
    // Outside that window, or with night mode off, any overlay is removed.
    if (!night) { hideNightMode(); return }
    // An existing overlay only gets the new clock text, so only one overlay is ever added.
    val clock = SimpleDateFormat("HH:mm", config.voiceLocale).format(Date())
    (nightOverlay as? TextView)?.let { it.text = clock; return }
    // No overlay is added during SOS, a live conversation, or within five minutes of the last
    // touch. A lastTouchAt of 0 means no touch has been recorded. For example, a touch 3 minutes
    // ago makes it wait.
    if (sosDialog != null || realtimeActive() ||
        (lastTouchAt > 0L && SystemClock.elapsedRealtime() - lastTouchAt < NIGHT_AWAY_MS)) return
    val overlay = TextView(this).apply {
        text = clock
        textSize = 96f
        gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#555555"))
        setBackgroundColor(Color.BLACK)
        setOnClickListener { hideNightMode() }
    }
    // addContentView stacks the full-screen clock over the whole layout. One tap hides it through
    // hideNightMode.
    addContentView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    nightOverlay = overlay
}
