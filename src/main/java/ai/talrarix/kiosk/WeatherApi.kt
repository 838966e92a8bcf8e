/*
 * Fetches the current temperature, weather code and day/night flag for a coordinate over HTTP and
 * turns them into a Weather with a rounded temperature, a string resource, a drawable resource and
 * an emoji. fetch runs the blocking request on a private background thread, passes the parsed
 * fields to describe, and posts the result, or null, back to the main thread.
 */
package ai.talrarix.kiosk

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Fetches current weather from the Open-Meteo API.
 * Returns null on any failure (no network, timeout, parse error).
 */
object WeatherApi {

    /**
     * One worker thread, so overlapping fetch calls run one after another in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    data class Weather(val temperature: Int, val label: Int, val icon: Int, val emoji: String)

    /** [callback] is invoked on the main thread with the resolved weather, or null on any failure. */
    fun fetch(latitude: Double, longitude: Double, callback: (Weather?) -> Unit) {
        executor.execute {
            val result = try {
                // Locale.ROOT keeps a '.' decimal separator whatever the device locale; one
                // decimal rounds the coordinate, e.g. 52.5234 becomes "52.5".
                val lat = String.format(Locale.ROOT, "%.1f", latitude)
                val lon = String.format(Locale.ROOT, "%.1f", longitude)
                val url = URL(
                    System.getProperty("talrarix.weather", "https://api.open-meteo.com") + "/v1/forecast?latitude=$lat&longitude=$lon" +
                        "&current=temperature_2m,weather_code,is_day"
                )
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 10000
                }
                try {
                    // Any status other than 200 yields null without reading the body.
                    if (conn.responseCode != 200) null else {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        // getJSONObject and the getters below throw on a missing field, which the
                        // outer catch turns into null.
                        val current = JSONObject(body).getJSONObject("current")
                        // Math.round rounds half up, so 21.5 becomes 22 and -3.5 becomes -3; a
                        // missing is_day is treated as daytime.
                        describe(
                            Math.round(current.getDouble("temperature_2m")).toInt(),
                            current.getInt("weather_code"),
                            current.optInt("is_day", 1) == 1
                        )
                    }
                } finally {
                    // In finally so the connection is released even when parsing throws.
                    conn.disconnect()
                }
            } catch (e: Exception) {
                null
            }
            // Posted even when result is null, so every fetch call gets exactly one callback.
            main.post { callback(result) }
        }
    }

    // WMO weather-code interpretation → a localized label + the monochrome vector + a matching emoji.
    private fun describe(temperature: Int, code: Int, isDay: Boolean): Weather = when (code) {
        // Day and night differ only for code 0; for 1 and 2 only the icon changes.
        0 -> Weather(temperature, if (isDay) R.string.k_w_sunny else R.string.k_w_clear,
            if (isDay) R.drawable.ic_weather_sun else R.drawable.ic_weather_cloud, if (isDay) "☀️" else "🌙")
        1, 2 -> Weather(temperature, R.string.k_w_partly, if (isDay) R.drawable.ic_weather_sun else R.drawable.ic_weather_cloud, "⛅")
        3 -> Weather(temperature, R.string.k_w_cloudy, R.drawable.ic_weather_cloud, "☁️")
        45, 48 -> Weather(temperature, R.string.k_w_fog, R.drawable.ic_weather_cloud, "🌫️")
        in 71..77, 85, 86 -> Weather(temperature, R.string.k_w_snow, R.drawable.ic_weather_rain, "❄️")
        in 95..99 -> Weather(temperature, R.string.k_w_storm, R.drawable.ic_weather_rain, "⛈️")
        // Any code not matched by an earlier branch falls through to the rain label.
        else -> Weather(temperature, R.string.k_w_rain, R.drawable.ic_weather_rain, "🌧️")
    }
}
