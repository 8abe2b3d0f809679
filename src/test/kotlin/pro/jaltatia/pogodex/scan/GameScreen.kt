package pro.jaltatia.pogodex.scan

import android.graphics.Bitmap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService

/**
 * The game for a run, seen through ScanService: its screenshots are the frame set here (Robolectric's
 * own screenshot is blank), and the gestures it receives are completed as a device would.
 */
@Implements(ScanService::class)
class GameScreen : ShadowAccessibilityService() {
    @Implementation
    suspend fun capture(): Frame = Frame(screen ?: error("pas d'écran"))

    companion object {
        @Volatile var screen: Bitmap? = null

        /** The accessibility service, connected as the system would do it. */
        fun connect(): ScanService = Robolectric.setupService(ScanService::class.java).also {
            ScanService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        }

        /** Completes the gestures dispatched so far; returns how many there were in all. */
        fun ScanService.completeGestures(done: MutableSet<Any>): Int {
            for (g in shadowOf(this).gesturesDispatched) if (done.add(g)) g.callback()?.onCompleted(g.description())
            return done.size
        }
    }
}
