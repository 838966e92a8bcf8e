/*
 * Watches the accelerometer and calls onFall after a fall pattern is seen: a spell of near
 * weightlessness, then a hard spike, then a long stretch of near-1g stillness. Each sample is
 * reduced to a total magnitude in g and feeds a timestamp state machine. The timestamps
 * freeFallStart, freeFallAt, impactAt and stillSince use 0 to mean "not reached yet". start
 * registers the listener and stop unregisters it and clears the stage timestamps. lastAlert
 * survives both stop and reset, so the cooldown carries across them.
 */
package ai.talrarix.kiosk

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Fall detection from the phone's own accelerometer.
 *
 * Algorithm (deliberately simple + auditable rather than ML):
 *
 * 1. Free-fall phase: total acceleration magnitude drops well below 1g for a
 *    sustained moment (the body/phone is briefly weightless mid-fall).
 * 2. Impact: a sharp spike well above 1g almost immediately after free-fall.
 * 3. Stillness: for several seconds after the impact, the phone barely
 *    moves — a real fall ends with the senior lying still, an accidental
 *    drop or a phone dropped onto a cushion usually doesn't.
 *
 * Only when all three match in order do we treat it as a real fall and fire
 * `onFall` once (cooldown to avoid repeats from one event).
 */
class FallDetector(context: Context, private val onFall: () -> Unit) : SensorEventListener {

	private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
	private val accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

	private var freeFallStart = 0L
	private var freeFallAt = 0L
	private var impactAt = 0L
	private var stillSince = 0L
	private var lastAlert = 0L

	fun start() {
		accel?.let {
			sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
		}
	}

	fun stop() {
		sensors.unregisterListener(this)
		freeFallStart = 0L; freeFallAt = 0L; impactAt = 0L; stillSince = 0L
	}

	override fun onSensorChanged(event: SensorEvent) {
		val ax = event.values[0]; val ay = event.values[1]; val az = event.values[2]
		// A phone lying at rest reads about 9.81 m/s² in total, which gives 1.0g.
		val mag = sqrt(ax * ax + ay * ay + az * az) / SensorManager.GRAVITY_EARTH  // in g
		val now = SystemClock.elapsedRealtime()

		if (mag < FREE_FALL_G) {
			// Free-fall only counts while no impact is being watched
			if (impactAt == 0L) {
				if (freeFallStart == 0L) freeFallStart = now
				// freeFallAt moves forward on every weightless sample once the run lasts 120ms, so
				// the impact window counts from the last weightless sample.
				if (now - freeFallStart >= MIN_FREE_FALL_MS) freeFallAt = now
			}
		} else if (mag > IMPACT_G) {
			// An impact only counts within 1000ms of freeFallAt; spikes with no recent free fall
			// are ignored.
			if (freeFallAt != 0L && now - freeFallAt < IMPACT_WINDOW_MS) {
				impactAt = now
				stillSince = 0L
			}
		}
		// Any sample at or above 0.35g breaks the current weightless run, but a freeFallAt that
		// was already set is kept.
		if (mag >= FREE_FALL_G) freeFallStart = 0L

		if (impactAt != 0L) {
			val sinceImpact = now - impactAt
			// Samples in the first 800ms after impact cannot start or break a stillness run.
			if (sinceImpact < SETTLE_MS) return  // let impact-ringing settle first
			if (abs(mag - 1f) < STILL_TOLERANCE_G) {
				if (stillSince == 0L) stillSince = now
				// For example, with an impact at t and stillness from t+800ms, the earliest alert
				// comes at t+8800ms. A spell that is not still restarts the 8s count.
				if (now - stillSince >= STILL_MS && (lastAlert == 0L || now - lastAlert > COOLDOWN_MS)) {
					lastAlert = now
					// reset runs before onFall, so the callback starts from a clean state;
					// lastAlert is not cleared by it.
					reset()
					onFall()
				}
			} else {
				stillSince = 0L
			}
			// The detector gives up 24800ms after impact (800 + 8000 + 16000) when no alert has
			// fired.
			if (sinceImpact > SETTLE_MS + STILL_MS + 16_000L) {
				// Took too long to confirm stillness — probably a false positive (jolting walk etc.)
				reset()
			}
		} else if (freeFallAt != 0L && now - freeFallAt > IMPACT_WINDOW_MS) {
			// A free fall with no spike inside the window expires here.
			freeFallAt = 0L  // no impact followed the free-fall
		}
	}

	private fun reset() {
		freeFallStart = 0L; freeFallAt = 0L; impactAt = 0L; stillSince = 0L
	}

	/**
	 * Accuracy changes are ignored; only sample values matter.
	 */
	override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

	companion object {
		private const val FREE_FALL_G = 0.35f      // <0.35g total accel = weightless-ish
		private const val IMPACT_G = 3.2f          // >3.2g spike right after = hit the ground
		private const val MIN_FREE_FALL_MS = 120L  // brief real free-fall, not jitter
		private const val IMPACT_WINDOW_MS = 1_000L  // impact must follow free-fall within this
		private const val SETTLE_MS = 800L         // ignore impact-ringing right after impact
		private const val STILL_MS = 8_000L        // barely moving for this long = likely incapacitated
		private const val STILL_TOLERANCE_G = 0.2f // "still" = total accel close to gravity alone (1g)
		private const val COOLDOWN_MS = 60_000L    // at most one alert per event
	}
}
