/*
 * Checks ScanService under Robolectric. Accessibility events set which package counts as in front,
 * and tap, swipe and perform each dispatch one gesture, whose stroke durations and bounds are
 * checked afterwards. perform suspends until its gesture's callback reports completion, so the
 * test completes that gesture by hand before reading the result.
 */
package pro.jaltatia.pogodex.scan

import android.graphics.RectF
import android.view.accessibility.AccessibilityEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.jaltatia.pogodex.scan.routine.Pt

@RunWith(RobolectricTestRunner::class)
class ScanServiceTest {

    @Test
    @Suppress("OPT_IN_USAGE")
    fun followsTheWindowInFrontAndDispatchesGestures() {
        // The service is created without GameScreen.connect, so onServiceConnected is not called
        // here.
        val svc = Robolectric.setupService(ScanService::class.java)
        fun event(type: Int, pkg: String) = svc.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg })
        // A window-state change sets foreground. The assertion below shows that the later click
        // event from another package does not replace it.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.nianticlabs.pokemongo")
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.android.systemui")
        assertEquals("com.nianticlabs.pokemongo", svc.foreground)

        svc.tap(540, 1530f)
        svc.swipe(250f, 1250, 830f, 1250, 700)
        // UNDISPATCHED on Unconfined runs perform on this thread up to its first suspension, so
        // its gesture is already in gesturesDispatched when the next line reads it.
        val done = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            svc.perform(listOf(Pt(100f, 200f, 1000), Pt(300f, 200f, 1300), Pt(300f, 600f, 1450)))
        }
        val sent = shadowOf(svc).gesturesDispatched
        // Completing the last gesture resumes perform. getCompleted throws if the deferred has not
        // finished.
        sent.last().callback().onCompleted(sent.last().description())
        assertTrue(done.getCompleted())

        val strokes = sent.map { it.description().getStroke(0) }
        // 60 ms for the tap, the 700 ms given to swipe, and 450 ms for perform: 1450 − 1000, from
        // its first point's time to its last.
        assertEquals(listOf(60L, 700L, 450L), strokes.map { it.duration })
        // A tap's path bounds shrink to its single point. perform's bounds enclose all three of
        // its points.
        assertEquals(listOf(RectF(540f, 1530f, 540f, 1530f), RectF(250f, 1250f, 830f, 1250f), RectF(100f, 200f, 300f, 600f)),
            strokes.map { s -> RectF().also { s.path.computeBounds(it, true) } })
    }
}
