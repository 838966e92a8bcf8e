// Stand-in for the forecast host that WeatherApi calls (system property "talrarix.weather",
// normally Open-Meteo). It answers GET /v1/forecast with a made-up but deterministic "current"
// block: temperature from the latitude, weather code from the longitude, is_day from the UTC hour.
package ai.talrarix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import org.json.JSONObject

class Weather(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val q = queryOf(ex.requestURI)
            val lat = q["latitude"]?.toDoubleOrNull()
            val lon = q["longitude"]?.toDoubleOrNull()
            val fields = q["current"]?.split(",") ?: emptyList()
            // Unlike Open-Meteo, answers 400 unless all three fields are requested.
            val good = ex.requestMethod == "GET" && ex.requestURI.path == "/v1/forecast" &&
                lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0 &&
                listOf("temperature_2m", "weather_code", "is_day").all { it in fields }
            val body = if (!good) JSONObject().put("error", true).put("reason", "Bad request")
            else {
                val now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES)
                val temp = Math.round((30 - abs(lat!!) / 3) * 10) / 10.0
                JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", "GMT")
                    .put("current_units", JSONObject().put("temperature_2m", "°C").put("weather_code", "wmo code").put("is_day", ""))
                    .put("current", JSONObject().put("time", now.toLocalDateTime().toString()).put("interval", 900)
                        .put("temperature_2m", temp)
                        .put("weather_code", (abs(lon!!).toInt()) % 4)
                        .put("is_day", if (now.hour in 7..20) 1 else 0))
            }
            val b = body.toString().toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(if (good) 200 else 400, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        } catch (_: Exception) {
            try { ex.sendResponseHeaders(500, -1) } catch (_: Exception) {}
        } finally {
            ex.close()
        }
    }
}
