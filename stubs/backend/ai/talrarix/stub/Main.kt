// Stand-in launcher for the kiosk's backend and forecast host: starts Backend and Weather on
// 127.0.0.1 and runs until the process is killed.
package ai.talrarix.stub

import java.util.concurrent.CountDownLatch

/**
 * Starts Backend and Weather on the ports in args (default 8080 and 8081), stops both on shutdown,
 * and blocks forever.
 */
fun main(args: Array<String>) {
    val backend = Backend(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    val weather = Weather(args.getOrNull(1)?.toIntOrNull() ?: 8081)
    backend.start()
    weather.start()
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop(); weather.stop() })
    println("Backend stand-in: ${backend.url}")
    println("Weather stand-in: ${weather.url}")
    println("Run the kiosk's JVM with -Dtalrarix.api=${backend.url} -Dtalrarix.weather=${weather.url}")
    println("Relative's side: POST ${backend.url}/stub/pairing-codes {\"person_name\": \"...\"}, " +
        "POST ${backend.url}/stub/pair-requests/{code}/approve {\"person_name\": \"...\"}")
    println("Every device call answers 402 (unpaid) unless a test adds the token to Backend.paidTokens.")
    println("Started with: mvn -q test-compile exec:java -Dexec.mainClass=ai.talrarix.stub.MainKt " +
        "-Dexec.classpathScope=test -Dexec.args=\"8080 8081\"  (Ctrl-C to stop)")
    CountDownLatch(1).await()
}
