package ai.talrarix.kiosk

import ai.talrarix.stub.Backend
import ai.talrarix.stub.Weather
import java.net.URI

/** The backend and weather stand-ins, started once on the ports the build points the kiosk at. */
object StandIns {
    val backend: Backend by lazy { Backend(port("talrarix.api")).apply { start() } }
    val weather: Weather by lazy { Weather(port("talrarix.weather")).apply { start() } }

    private fun port(property: String) = URI(System.getProperty(property)).port
}
