/*
 * Checks that OperationalAnomalyTracker reports only the transitions of a code, into active and
 * back to recovered, and that its state survives a new instance on the same context.
 */
package cn.privatra.btcexecutor

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.privatra.btcexecutor.data.OperationalAnomalyTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OperationalAnomalyTrackerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun consecutiveConfirmationsActivateAndRecoverAcrossInstances() {
        val tracker = OperationalAnomalyTracker(context)
        // Codes are trimmed and lower-cased. The false in between resets the count, so three trues
        // in a row are needed; without the reset, the third call with true would already activate.
        assertNull(tracker.observe(" Feed ", true, "down"))
        assertNull(tracker.observe("feed", false, "up"))
        assertNull(tracker.observe("feed", true, "down"))
        assertNull(tracker.observe("feed", true, "down"))
        val activated = tracker.observe("FEED", true, "down")!!
        assertTrue(activated.active)
        assertEquals("feed", activated.code)
        val reopened = OperationalAnomalyTracker(context)
        // An already active code reports nothing more. Recovery takes two falses in a row and
        // keeps the original firstSeenAt.
        assertNull(reopened.observe("feed", true, "still down"))
        assertNull(reopened.observe("feed", false, "up"))
        val recovered = reopened.observe("feed", false, "up")!!
        assertFalse(recovered.active)
        assertEquals(activated.firstSeenAt, recovered.firstSeenAt)
    }
}
