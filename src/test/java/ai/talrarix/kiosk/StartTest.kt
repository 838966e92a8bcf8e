/*
 * Starts the kiosk without voice and checks the home screen's SOS tile subtitle.
 */
package ai.talrarix.kiosk

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsToHomeScreen() {
        val activity = startKiosk(voiceReady = false).get()
        // The subtitle is the TextView tagged "ktileSub" inside the SOS button.
        val sub = activity.findViewById<android.view.View>(R.id.btnSos).findViewWithTag<TextView>("ktileSub")
        assertEquals(activity.getString(R.string.k_help_sub2), sub.text.toString())
    }
}
