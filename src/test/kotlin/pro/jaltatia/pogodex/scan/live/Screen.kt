package pro.jaltatia.pogodex.scan.live

import android.graphics.Bitmap
import android.media.Image
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import java.nio.ByteBuffer
import pro.jaltatia.pogodex.scan.video.CaptureService

/**
 * The phone's screen as the capture sees it: what the test [show]s becomes the capture's latest
 * image, refreshed every 50 ms as the image reader would.
 */
class Screen(private val capture: CaptureService) : AutoCloseable {
    @Volatile private var image: Image? = null
    @Volatile private var on = true
    private val ticker = Thread {
        while (on) {
            image?.let { set("latest", it); set("latestAt", SystemClock.uptimeMillis()) }
            Thread.sleep(50)
        }
    }.apply { isDaemon = true; start() }

    private fun set(field: String, v: Any) =
        CaptureService::class.java.getDeclaredField(field).apply { isAccessible = true }.set(capture, v)

    fun show(b: Bitmap) {
        val buf = ByteBuffer.allocateDirect(b.byteCount).also { b.copyPixelsToBuffer(it) }
        image = object : Image() {
            override fun getFormat() = 1
            override fun getWidth() = b.width
            override fun getHeight() = b.height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun close() {}
            override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
                override fun getRowStride() = b.width * 4
                override fun getPixelStride() = 4
                override fun getBuffer() = buf
            })
        }
    }

    override fun close() { on = false; ticker.join() }
}

/** Every text shown in the app's overlay windows. */
fun overlayTexts(): List<String> {
    val out = ArrayList<String>()
    fun walk(v: View) {
        if (v is TextView && v.visibility == View.VISIBLE) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    WindowManagerGlobal.getInstance().windowViews.forEach(::walk)
    return out
}

/** Clicks the overlay button showing [label]. */
fun clickOverlay(label: String) {
    fun find(v: View): View? = if (v is TextView && v.text == label) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    WindowManagerGlobal.getInstance().windowViews.firstNotNullOf { find(it) }.performClick()
}

/**
 * Turns the main looper while the device's clock follows real time (the scan times its waits on
 * SystemClock), until [done]; fails past [timeoutMs].
 */
fun runUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "délai dépassé ; à l'écran : ${overlayTexts()}" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
