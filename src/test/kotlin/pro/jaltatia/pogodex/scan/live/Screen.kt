package pro.jaltatia.pogodex.scan.live

import android.app.Activity
import android.app.ActivityOptions
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.media.Image
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import java.nio.ByteBuffer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pro.jaltatia.pogodex.scan.video.CaptureService
import pro.jaltatia.pogodex.scan.video.ProjectionActivity
import pro.jaltatia.pogodex.scan.video.requestCapture

/**
 * The phone's screen as the capture receives it: what the test [show]s becomes the capture's latest
 * image, refreshed every 50 ms as the image reader would hand it on. (The reader itself is left
 * aside: under Robolectric its acquireLatestImage never runs out of images.)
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

/**
 * The recap of a finished scan, as the capture's notification keeps it: the banner shows it only for a
 * moment before it closes, which a loaded machine may let pass between two looks.
 */
fun recap(): String? = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()
    .getSystemService(android.app.NotificationManager::class.java)).allNotifications
    .firstOrNull { it.channelId == "scan" }?.extras?.getString(android.app.Notification.EXTRA_TEXT)
    ?.takeIf { it.startsWith("Scan assisté terminé") }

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
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** The device's projection token, as the system hands it over once the user consents to the capture. */
class DeviceProjection : IMediaProjection.Stub() {
    override fun start(callback: IMediaProjectionCallback?) {}
    override fun stop() {}
    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback?) {}
    override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(id: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(id: Int) {}
}

/**
 * [requestCapture] as the user goes through it: the consent activity, a yes, then the capture
 * service started with the projection; the scan of [kind] begins a moment later.
 */
fun startCapture(app: Application, kind: String): ServiceController<CaptureService> {
    shadowOf(app).clearNextStartedActivities(); shadowOf(app).clearStartedServices()
    requestCapture(app, kind)
    val ask = Robolectric.buildActivity(ProjectionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    shadowOf(ask).receiveResult(shadowOf(ask).nextStartedActivityForResult.intent, Activity.RESULT_OK,
        Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", DeviceProjection()) }))
    return Robolectric.buildService(CaptureService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
}
