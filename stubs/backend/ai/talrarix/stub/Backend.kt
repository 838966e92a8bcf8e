// Stand-in for the kiosk's backend: the HTTP API that TalrarixApi, CloudListener, RemoteSettings
// and LocationShareService call (TalrarixApi.BASE_URL, system property "talrarix.api"). It keeps
// real in-memory state behind one lock. The language model, speech synthesis, speech recognition
// and photo reading are NOT rebuilt: they answer with plain, clearly fake stand-in content.
// Billing: every /api/device/... call except /subscription answers 402 unless the token is in
// paidTokens, which nothing here ever fills (only tests do).
package ai.talrarix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves everything through one HttpServer context: handle wraps each exchange in Req, reads the
 * whole body, then dispatches by path prefix to stubRoutes, pairing, device, emergency or senior,
 * and closes the exchange even after an error. device resolves the X-Device-Token, then turns the
 * rest of the path into a key such as "POST medications/{}/taken", where each all-digit segment
 * becomes "{}" and the second segment becomes the numeric id. That key is matched first by routes
 * handled outside the lock and otherwise by locked. All state hangs off devices (token to Device,
 * each with its Person) and one seq counter that numbers photos, calls, alerts, appointments and
 * devices, while recordings land in sent for the test views. The test-side methods change the same
 * state under the same lock, and start must run before any request is served.
 */
class Backend(port: Int = 0) {

    /** What the kiosk sent to a recording endpoint: the device token and the request body. */
    data class Sent(val token: String, val body: JSONObject)

    private class Dose(val medId: Int, val time: String, val detail: String) {
        val key get() = "$medId@$time"
    }
    private class Appt(val id: String, val startsMs: Long, val f: JSONObject)
    private class Alert(val id: Int, val at: Long, var handledBy: String? = null)
    private class Call(val id: Int, val token: String, val caregiverId: String, val from: String,
                       val outgoing: Boolean, var status: String = "ringing")
    private class Person(val name: String) {
        val doses = mutableListOf<Dose>()
        val taken = mutableMapOf<String, String>()          // "yyyy-MM-dd|key" -> "HH:mm"
        val appts = mutableListOf<Appt>()
        val family = mutableListOf<JSONObject>()
        val photos = mutableMapOf<Int, JSONObject>()
        val alerts = mutableListOf<Alert>()
    }
    private class Device(val token: String, val id: Int, val person: Person, val name: String) {
        var version = 0
        var settings = JSONObject()
        val live = false
        val intervalS = 900
    }
    private class PairReq(val secret: String, val code: String, val at: Long) {
        val expired get() = System.currentTimeMillis() - at > 600_000
        var status = "pending"
        var token = ""
        var patient = ""
    }

    private val lock = Any()
    private val rnd = SecureRandom()
    private val devices = mutableMapOf<String, Device>()
    private val pairingCodes = mutableMapOf<String, Person>()
    private val pairReqs = mutableListOf<PairReq>()
    private val usedCodes = mutableSetOf<String>()
    private val calls = mutableListOf<Call>()
    private val loginCodes = mutableMapOf<String, String>()
    private val sharing = mutableMapOf<String, Boolean>()
    private val sent = mutableMapOf<String, MutableList<Sent>>()
    private var seq = 0

    /** Tokens whose subscription is paid. Nothing in the stand-in adds to it; only tests do. */
    val paidTokens: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** The next /transcribe answer; handed over once, then cleared. */
    @Volatile var nextTranscript: String? = null

    /** The live voice model is down: POST /api/device/realtime answers 503 (only tests set it). */
    @Volatile var realtimeDown = false

    /** The live voice session's WebSocket server (Realtime.kt); it takes nextTranscript too. */
    private val realtime = Realtime(::takeTranscript)

    /** The last audio the kiosk sent to /transcribe. */
    @Volatile var lastAudio: ByteArray? = null

    /** Status /ask-stream answers with instead of streaming, when not 200 (404: not deployed, 503: down). */
    @Volatile var askStreamStatus = 200

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() {
        server.createContext("/") { handle(it) }
        server.executor = pool
        server.start()
        realtime.start()
    }

    fun stop() { server.stop(0); pool.shutdownNow(); realtime.stop() }

    // ---- read-only views for tests ----
    private fun list(k: String) = synchronized(lock) { sent[k]?.toList() ?: emptyList() }
    val checkins get() = list("checkin")
    val statusReports get() = list("status")
    val activity get() = list("activity")
    val documents get() = list("documents")
    val locationSharing: Map<String, Boolean> get() = synchronized(lock) { sharing.toMap() }
    val tokens: List<String> get() = synchronized(lock) { devices.keys.toList() }
    fun callStatus(id: Int): String? = synchronized(lock) { calls.find { it.id == id }?.status }

    // ---- the relative's side and test seeding ----
    fun createPairingCode(personName: String): String = synchronized(lock) {
        newCode().also { pairingCodes[it] = Person(personName) }
    }

    fun approvePairRequest(code: String, personName: String): Boolean = synchronized(lock) {
        val r = pairReqs.find { it.code == code && it.status == "pending" && !it.expired }
            ?: return false
        r.token = newDevice(Person(personName), "Kiosko").token
        r.patient = personName
        r.status = "approved"
        true
    }

    fun addMedicine(token: String, id: Int, time: String, detail: String = "") =
        synchronized(lock) { dev(token).person.doses += Dose(id, time, detail) }

    fun addFamily(token: String, id: String, name: String, phone: String, relation: String = "") =
        synchronized(lock) {
            dev(token).person.family += JSONObject().put("id", id).put("name", name)
                .put("phone", phone).put("relationship", relation)
        }

    fun addPhoto(token: String, caption: String = "", from: String = "Familia"): Int = synchronized(lock) {
        val id = ++seq
        dev(token).person.photos[id] = JSONObject().put("id", id)
            .put("caption", caption.ifBlank { "Foto $id" }).put("from", from)
        id
    }

    /** A relative calls the device; the kiosk sees it on /calls/incoming. */
    fun ringFromFamily(token: String, caregiverName: String): Int = synchronized(lock) {
        val d = dev(token)
        val cg = d.person.family.find { it.optString("name") == caregiverName }?.optString("id") ?: ""
        Call(++seq, token, cg, caregiverName, outgoing = false).also { calls += it }.id
    }

    /** The relative hangs up; the kiosk sees it on /calls/{id}. */
    fun hangUpFromFamily(callId: Int) = synchronized(lock) { calls.find { it.id == callId }?.status = "ended" }

    /** A relative marks the latest alert handled (one is raised first if there is none). */
    fun handleAlert(token: String, name: String) = synchronized(lock) {
        val p = dev(token).person
        (p.alerts.lastOrNull() ?: raise(p)).handledBy = name
    }

    /** A relative edits the settings from the panel: the version goes up. */
    fun updateSettingsFromFamily(token: String, data: JSONObject): Int = synchronized(lock) {
        dev(token).let { it.settings = data; ++it.version }
    }

    // ---- internals ----
    private fun dev(token: String) = devices[token] ?: throw IllegalArgumentException("unknown token")

    /** An SOS alert: raised by an activity whose kind mentions "sos", or when a relative handles one. */
    private fun raise(p: Person) = Alert(++seq, System.currentTimeMillis()).also { p.alerts += it }

    /** The next transcript, handed over once. */
    private fun takeTranscript() = synchronized(lock) { nextTranscript.also { nextTranscript = null } }

    private fun newCode(): String {
        while (true) {
            val c = (100000 + rnd.nextInt(900000)).toString()
            if (usedCodes.add(c)) return c
        }
    }

    private fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun newDevice(p: Person, name: String): Device {
        val d = Device(hex(16), ++seq, p, name)
        devices[d.token] = d
        return d
    }

    private fun record(kind: String, token: String, body: JSONObject) {
        sent.getOrPut(kind) { mutableListOf() } += Sent(token, body)
    }

    private class Req(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.rawPath
        val query: Map<String, String> = queryOf(ex.requestURI)
        val bytes: ByteArray by lazy { ex.requestBody.readBytes() }
        fun json(): JSONObject = try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (_: Exception) { JSONObject() }
        fun header(n: String): String? = ex.requestHeaders.getFirst(n)
        val zone: ZoneId get() = try { ZoneId.of(header("X-Timezone")) } catch (_: Exception) { ZoneId.systemDefault() }
        fun send(code: Int, body: Any? = null, type: String = "application/json; charset=utf-8") {
            val b = when (body) { null -> ByteArray(0); is ByteArray -> body; else -> body.toString().toByteArray() }
            if (b.isNotEmpty()) ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
            if (b.isNotEmpty()) ex.responseBody.use { it.write(b) }
        }
    }

    private fun err(detail: String) = JSONObject().put("detail", detail)
    private val ok get() = JSONObject().put("ok", true)

    private fun handle(ex: HttpExchange) {
        val r = Req(ex)
        try {
            r.bytes.size // read the whole body first, so a refused upload does not stall the client
            val p = r.path
            when {
                p.startsWith("/stub/") -> stubRoutes(r)
                p.startsWith("/api/devices/") || p == "/api/public/demo/device" -> pairing(r)
                p.startsWith("/api/device/") -> device(r)
                p.startsWith("/emergency/") -> emergency(r)
                p.startsWith("/senior/") && r.method == "GET" -> senior(r)
                else -> r.send(404, err("not found"))
            }
        } catch (e: Exception) {
            try { r.send(500, err(e.toString())) } catch (_: Exception) {}
        } finally {
            ex.close()
        }
    }

    private fun stubRoutes(r: Req) {
        val name = r.json().optString("person_name")
        val m = Regex("/stub/pair-requests/(\\d+)/approve").matchEntire(r.path)
        when {
            r.method != "POST" || name.isBlank() -> r.send(400, err("POST with person_name"))
            r.path == "/stub/pairing-codes" -> r.send(200, JSONObject().put("code", createPairingCode(name)))
            m != null -> if (approvePairRequest(m.groupValues[1], name)) r.send(200, ok) else r.send(404, err("no pending request"))
            else -> r.send(404, err("not found"))
        }
    }

    private fun pairing(r: Req) = synchronized(lock) {
        when ("${r.method} ${r.path}") {
            "POST /api/devices/pair-requests" -> {
                val req = PairReq(hex(16), newCode(), System.currentTimeMillis())
                pairReqs += req
                r.send(200, JSONObject().put("request_secret", req.secret).put("code", req.code)
                    .put("link", "$url/link/${req.code}").put("expires_in", 600))
            }
            "GET /api/devices/pair-requests/status" -> {
                val req = pairReqs.find { it.secret == r.header("X-Pair-Secret") }
                    ?: return@synchronized r.send(404, err("unknown request"))
                if (req.status == "pending" && req.expired) req.status = "expired"
                val o = JSONObject().put("status", req.status)
                if (req.status == "approved") o.put("device_token", req.token).put("patient_name", req.patient)
                r.send(200, o)
            }
            "POST /api/devices/pair" -> {
                val b = r.json()
                val p = pairingCodes.remove(b.optString("code").trim())
                    ?: return@synchronized r.send(400, err("bad code"))
                val d = newDevice(p, b.optString("device_name", "Kiosko"))
                r.send(200, JSONObject().put("device_token", d.token).put("patient_name", p.name))
            }
            "POST /api/public/demo/device" -> {
                val d = newDevice(Person("Carmen"), "Demo")
                d.person.doses += listOf(Dose(1, "08:00", "con el desayuno"),
                    Dose(2, "14:00", "con la comida"), Dose(3, "21:00", "antes de dormir"))
                d.person.family += JSONObject().put("id", "f1").put("name", "Lucía")
                    .put("phone", "+34600000001").put("relationship", "hija")
                r.send(200, JSONObject().put("token", d.token))
            }
            else -> r.send(404, err("not found"))
        }
    }

    private fun device(r: Req) {
        val token = r.header("X-Device-Token") ?: ""
        val d = synchronized(lock) { devices[token] } ?: return r.send(401, err("unknown device"))
        val paid = token in paidTokens
        val s = r.path.removePrefix("/api/device/").split("/")
        if (s[0] == "subscription") return r.send(200, JSONObject().put("status", if (paid) "active" else "expired"))
        if (!paid) return r.send(402, err("subscription_required"))
        val key = r.method + " " + s.joinToString("/") { if (it.isNotEmpty() && it.all(Char::isDigit)) "{}" else it }
        val id = s.getOrNull(1)?.toIntOrNull() ?: 0
        when (key) {
            "POST ask-stream" -> return if (askStreamStatus != 200) r.send(askStreamStatus, err("stand-in switch")) else askStream(r)
            "POST realtime" -> return if (realtimeDown) r.send(503, err("realtime unavailable"))
                else r.send(200, JSONObject().put("ws_url", realtime.open(token)))
            "POST tts" -> return r.send(200, wav, "audio/wav")
            "POST ask" -> return r.send(200, JSONObject().put("speech", answer(r.json().optString("text")).joinToString(" ")))
        }
        synchronized(lock) { locked(r, d, key, id) }
    }

    private fun locked(r: Req, d: Device, key: String, id: Int) {
        val p = d.person
        val zone = r.zone
        when (key) {
            "GET me" -> r.send(200, JSONObject().put("id", d.id).put("name", d.name).put("person_name", p.name)
                .put("emergency_url", "$url/emergency/${d.id}"))
            "GET today" -> r.send(200, today(p, zone))
            "POST medications/{}/taken", "DELETE medications/{}/taken" -> {
                val q = r.query["dose"]
                val match = p.doses.filter { it.medId == id && (q == null || it.time == q) }
                val date = ZonedDateTime.now(zone).toLocalDate()
                val dose = if (r.method == "POST") match.firstOrNull { "$date|${it.key}" !in p.taken } ?: match.firstOrNull()
                           else match.firstOrNull { "$date|${it.key}" in p.taken } ?: match.firstOrNull()
                if (dose == null) return r.send(404, err("no such dose"))
                mark(p, dose, zone, r.method == "POST")
                r.send(200, today(p, zone))
            }
            "POST voice" -> r.send(200, voice(p, r.json().optString("text"), zone))
            "POST transcribe" -> {
                lastAudio = r.bytes
                r.send(200, JSONObject().put("text", takeTranscript() ?: ""))
            }
            "POST appointments" -> {
                val b = r.json()
                val ms = startsMs(b, zone) ?: return r.send(400, err("starts_at missing"))
                val a = Appt((++seq).toString(), ms, b)
                p.appts += a
                r.send(200, apptJson(a, zone))
            }
            "DELETE appointments/{}" ->
                if (p.appts.removeIf { it.id == id.toString() }) r.send(204) else r.send(404, err("no such appointment"))
            "POST appointments/read-photo" -> readPhoto(r, zone)
            "GET family" -> r.send(200, JSONArray(p.family))
            "POST family-invite" -> newCode().let { r.send(200, JSONObject().put("code", it).put("link", "$url/join/$it")) }
            "GET photos" -> r.send(200, JSONArray(p.photos.values.toList()))
            "GET photos/{}/file" -> if (id in p.photos) r.send(200, png(id), "image/png") else r.send(404, err("no such photo"))
            "POST calls" -> {
                val cg = r.json().optString("caregiver_id")
                if (p.family.none { it.optString("id") == cg }) return r.send(404, err("no such caregiver"))
                val c = Call(++seq, d.token, cg, p.name, outgoing = true).also { calls += it }
                r.send(200, callJson(c))
            }
            "GET calls/incoming" -> r.send(200, JSONObject().put("call",
                calls.lastOrNull { it.token == d.token && !it.outgoing && it.status == "ringing" }?.let { callJson(it) } ?: JSONObject.NULL))
            "GET calls/{}", "POST calls/{}/answer", "POST calls/{}/end" -> {
                val c = calls.find { it.id == id && it.token == d.token } ?: return r.send(404, err("no such call"))
                if (key.endsWith("answer")) {
                    if (c.outgoing || c.status != "ringing") return r.send(409, callJson(c))
                    c.status = "accepted"
                }
                if (key.endsWith("end")) c.status = "ended"
                r.send(200, callJson(c))
            }
            "GET alerts/latest" -> {
                val maxAge = r.query["max_age"]?.toLongOrNull() ?: 900
                val a = p.alerts.lastOrNull()?.takeIf { System.currentTimeMillis() - it.at <= maxAge * 1000 }
                r.send(200, JSONObject().put("alert", a?.let {
                    JSONObject().put("id", it.id).put("created_at", Instant.ofEpochMilli(it.at).toString())
                        .put("handled", it.handledBy != null).put("handled_by_name", it.handledBy ?: "")
                } ?: JSONObject.NULL))
            }
            "POST alerts/latest/calls" -> {
                record("sos-calls", d.token, r.json().put("alert_id", p.alerts.lastOrNull()?.id ?: 0))
                r.send(200, ok)
            }
            "GET settings" -> r.send(200, JSONObject().put("version", d.version).put("data", d.settings))
            "PUT settings" -> {
                val b = r.json()
                if (b.optInt("base_version", -1) != d.version)
                    return r.send(409, JSONObject().put("version", d.version).put("data", d.settings).put("detail", "stale base_version"))
                d.settings = b.optJSONObject("data") ?: JSONObject()
                d.version++
                r.send(200, JSONObject().put("version", d.version).put("data", d.settings))
            }
            "GET location/mode" -> r.send(200, JSONObject().put("live", d.live).put("interval_s", d.intervalS))
            "POST location" -> {
                val b = r.json()
                when {
                    b.has("lat") && b.has("lng") -> {
                        record("location", d.token, b)
                        r.send(200, JSONObject().put("ok", true).put("live", d.live).put("interval_s", d.intervalS))
                    }
                    b.has("sharing") -> { sharing[d.token] = b.optBoolean("sharing"); r.send(200, ok.put("sharing", b.optBoolean("sharing"))) }
                    else -> r.send(400, err("lat/lng or sharing"))
                }
            }
            "POST checkin", "POST status", "POST activity", "POST call-log" -> {
                val b = r.json()
                record(key.substringAfter(' '), d.token, b)
                if (key == "POST activity" && b.optString("kind").contains("sos", true))
                    raise(p)
                r.send(200, ok)
            }
            "POST documents" -> {
                val b = r.json()
                val n = b.optJSONArray("pages")?.length() ?: 0
                if (n == 0) return r.send(400, err("sin páginas"))
                record("documents", d.token, b)
                r.send(200, JSONObject().put("id", ++seq).put("pages", n))
            }
            "POST login-code" -> newCode().let { loginCodes[it] = d.token; r.send(200, JSONObject().put("code", it).put("expires_in", 300)) }
            else -> r.send(404, err("not found"))
        }
    }

    // ---- pillbox ----
    private fun minute(t: String) = t.split(":").let { (it[0].toIntOrNull() ?: 0) * 60 + (it.getOrNull(1)?.toIntOrNull() ?: 0) }

    private fun mark(p: Person, dose: Dose, zone: ZoneId, taken: Boolean) {
        val now = ZonedDateTime.now(zone)
        val k = "${now.toLocalDate()}|${dose.key}"
        if (taken) p.taken[k] = "%02d:%02d".format(now.hour, now.minute) else p.taken.remove(k)
    }

    private fun today(p: Person, zone: ZoneId): JSONObject {
        val now = ZonedDateTime.now(zone)
        val nowMin = now.hour * 60 + now.minute
        val meds = p.doses.sortedBy { minute(it.time) }.map { m ->
            val t = p.taken["${now.toLocalDate()}|${m.key}"]
            // "dose" names the dose's slot (its time), which the kiosk hands back as ?dose=.
            JSONObject().put("id", m.medId).put("key", m.key).put("time", m.time).put("dose", m.time)
                .put("detail", m.detail).put("taken", t != null).put("taken_time", t ?: JSONObject.NULL)
                .put("as_needed", false)
        }
        val pending = meds.filter { !it.getBoolean("taken") }
        val next = pending.firstOrNull { minute(it.getString("time")) <= nowMin + 60 }
        val nextNext = pending.firstOrNull { it !== next && minute(it.getString("time")) > nowMin }
        val dayStart = now.toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
        return JSONObject().put("user_name", p.name).put("connected", true)
            .put("day_complete", pending.isEmpty())
            .put("next_med", next ?: JSONObject.NULL).put("next_next_med", nextNext ?: JSONObject.NULL)
            .put("meds", JSONArray(meds))
            .put("appointments", JSONArray(p.appts.filter { it.startsMs >= dayStart }.sortedBy { it.startsMs }.map { apptJson(it, zone) }))
    }

    private fun startsMs(b: JSONObject, zone: ZoneId): Long? {
        if (b.has("starts_at_ms")) return b.optLong("starts_at_ms")
        val v = b.opt("starts_at") ?: return null
        if (v is Number) return v.toLong()
        val s = v.toString().trim()
        return s.toLongOrNull() ?: runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(s).atZone(zone).toInstant().toEpochMilli() }.getOrNull()
    }

    private fun iso(t: ZonedDateTime) = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(t)

    private fun apptJson(a: Appt, zone: ZoneId): JSONObject {
        val o = JSONObject().put("id", a.id).put("starts_at_ms", a.startsMs)
            .put("starts_at", iso(Instant.ofEpochMilli(a.startsMs).atZone(zone)))
            .put("doctor", a.f.optString("doctor")).put("video", a.f.optBoolean("video"))
            .put("kind", a.f.optString("kind").ifBlank { "talrarix" })
        for (k in listOf("place", "address", "phone", "reason", "specialty")) o.put(k, a.f.optString(k))
        return o
    }

    // ---- the web page a login code opens (GET /senior/{section}?code=...) ----
    private fun senior(r: Req) {
        val html = "text/html; charset=utf-8"
        val name = synchronized(lock) { loginCodes[r.query["code"] ?: ""]?.let { devices[it]?.person?.name } }
            ?: return r.send(401, "<p>Código no válido</p>", html)
        val section = r.path.removePrefix("/senior/").filter { it.isLetterOrDigit() }.ifBlank { "inicio" }
        r.send(200, "<!doctype html><meta charset=utf-8><title>Talrarix</title><h1>$section</h1><p>$name</p>", html)
    }

    // ---- calls ----
    private fun callJson(c: Call) = JSONObject().put("id", c.id).put("status", c.status).put("from", c.from)
        .put("caregiver_id", c.caregiverId).put("direction", if (c.outgoing) "out" else "in")
        .put("room_url", "https://call.invalid/talrarix-stub/room-${c.id}")

    // ---- plain stand-ins for the model, voice and photo reading ----

    private fun voice(p: Person, text: String, zone: ZoneId): JSONObject {
        val t = plain(text)
        if ("tom" in t && listOf("pastilla", "medicina", "medicacion", "medicamento").any { it in t }) {
            val today = today(p, zone)
            val due = today.optJSONObject("next_med")
                ?: today.getJSONArray("meds").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { !it.getBoolean("taken") } }
            val speech = if (due == null) "Hoy ya no te queda ninguna toma pendiente." else {
                p.doses.first { it.key == due.getString("key") }.let { mark(p, it, zone, true) }
                "Muy bien, apunto la toma de las ${due.getString("time")}."
            }
            return JSONObject().put("intent", "medication_taken").put("speech", speech)
        }
        return JSONObject().put("intent", "unknown").put("speech", "")
    }

    private fun answer(q: String): List<String> = listOf(
        if (q.isBlank()) "No he oído bien la pregunta." else "Me has preguntado: «${q.trim().take(200)}».",
        "Soy el servidor de prueba y no tengo un asistente de verdad.",
        "Cuando el servidor real esté disponible te responderé mejor.")

    /** Plain UTF-8 text, sent sentence by sentence; the end of the body ends the answer. */
    private fun askStream(r: Req) {
        val q = r.json().optString("text")
        r.ex.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
        r.ex.sendResponseHeaders(200, 0)
        r.ex.responseBody.use { out ->
            for (s in answer(q)) {
                out.write("$s ".toByteArray(Charsets.UTF_8)); out.flush()
                Thread.sleep(80)
            }
        }
    }

    /** 0.3 s of 440 Hz as a WAV file (MediaPlayer sniffs the content, whatever the file name). */
    private val wav: ByteArray = pcm16(440).let { pcm ->
        val rate = 16000
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size)
        h.array() + pcm
    }

    /** A 4x4 PNG whose colour depends on the photo id. */
    private fun png(id: Int): ByteArray {
        val img = java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 4) for (y in 0 until 4) img.setRGB(x, y, (id * 0x3F7A21 + 0x404040) and 0xFFFFFF)
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
    }

    /**
     * STAND-IN: nothing reads the photo. The answer is derived only from the image bytes (format and
     * size go into "reason"), with the visit set for tomorrow at 10:00 in the device's time zone.
     */
    private fun readPhoto(r: Req, zone: ZoneId) {
        val img = try { Base64.getMimeDecoder().decode(r.json().optString("image")) } catch (_: Exception) { ByteArray(0) }
        if (img.isEmpty()) return r.send(400, err("imagen no válida"))
        val fmt = when {
            img.size > 3 && img[0] == 0x89.toByte() && img[1] == 'P'.code.toByte() -> "PNG"
            img.size > 2 && img[0] == 0xFF.toByte() && img[1] == 0xD8.toByte() -> "JPEG"
            else -> "imagen"
        }
        val at = ZonedDateTime.now(zone).toLocalDate().plusDays(1).atTime(10, 0).atZone(zone)
        r.send(200, JSONObject().put("doctor", "Consulta").put("starts_at", iso(at))
            .put("starts_at_ms", at.toInstant().toEpochMilli()).put("video", false).put("kind", "talrarix")
            .put("place", "").put("address", "").put("phone", "").put("specialty", "")
            .put("reason", "Leído de una foto ($fmt, ${(img.size + 1023) / 1024} KB) por el servidor de prueba"))
    }

    private fun emergency(r: Req) {
        val d = synchronized(lock) { devices.values.find { "/emergency/${it.id}" == r.path } } ?: return r.send(404, err("not found"))
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val fam = synchronized(lock) { d.person.family.joinToString("") { "<li>${esc(it.optString("name"))}: ${esc(it.optString("phone"))}</li>" } }
        r.send(200, "<!doctype html><meta charset=utf-8><h1>Emergencia: ${esc(d.person.name)}</h1><ul>$fam</ul>", "text/html; charset=utf-8")
    }
}

/** Lower case without accents, so keyword checks ignore them. */
internal fun plain(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

/** The decoded parameters of [uri]'s query string. */
internal fun queryOf(uri: URI): Map<String, String> = (uri.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
    .associate { val kv = it.split("=", limit = 2); dec(kv[0]) to dec(kv.getOrElse(1) { "" }) }

private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

/** 0.3 s of [hz], 16 kHz mono PCM16 little-endian. */
internal fun pcm16(hz: Int): ByteArray = ByteBuffer.allocate(4800 * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
    for (i in 0 until 4800) putShort((Math.sin(2 * Math.PI * hz * i / 16000) * 8000).toInt().toShort())
}.array()
