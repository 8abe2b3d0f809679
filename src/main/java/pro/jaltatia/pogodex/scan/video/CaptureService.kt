/*
 * Keeps a screen-mirroring MediaProjection alive inside a foreground service and holds the most
 * recent frame it produced. A start command that carries the permission result builds the
 * projection, an ImageReader and a virtual display that mirrors the screen. Images arrive on the
 * background "capture" thread, where each one replaces the previous one under lock. grab() copies
 * that latest image into a bitmap scaled to a reference width, on whichever thread calls it. The
 * notification's two actions come back through onStartCommand to stop either the live scan alone
 * or the whole service, and onDestroy releases everything in turn.
 */
package pro.jaltatia.pogodex.scan.video

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import java.nio.ByteBuffer
import pro.jaltatia.pogodex.scan.Frame
import pro.jaltatia.pogodex.scan.ScanService
import pro.jaltatia.pogodex.scan.live.LiveScan

class CaptureService : Service() {

    /**
     * Callbacks from the projection, the reader and the virtual display all run on this one
     * thread, so image swaps happen off the main thread; the thread is quit in onDestroy.
     */
    private val thread = HandlerThread("capture").apply { start() }
    private val handler = Handler(thread.looper)
    private var projection: MediaProjection? = null
    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null

    // La dernière image reçue, rafraîchie à chaque onImageAvailable.
    private val lock = Any()
    /**
     * Owned by this service: an image is closed only when it is replaced or on destroy, and it is
     * read or swapped only while holding lock.
     */
    private var latest: Image? = null
    @Volatile
    var latestAt = 0L
        private set
    val ready get() = projection != null && reader != null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification actions are handled first and return before startForeground, so they never
        // touch the projection or the reader.
        when (intent?.action) {
            ACTION_STOP_SCAN -> { LiveScan.stop(); return START_NOT_STICKY }
            ACTION_QUIT -> { LiveScan.stop(); stopSelf(); return START_NOT_STICKY }
        }
        createChannel()
        // Foreground with the media projection type has to be in place before getMediaProjection
        // is called in start.
        startForeground(NOTIFICATION_ID, notification("Capture vidéo prête"),
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, 0) ?: 0
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA) ?: return START_NOT_STICKY
        // Once a projection exists, later start commands with permission data are ignored, so only
        // the first one creates a projection and schedules a scan.
        if (projection == null) {
            try {
                start(resultCode, data)
            } catch (e: Exception) {
                Log.e(TAG, "projection impossible", e)
                ScanService.instance?.log("capture vidéo impossible : ${e.message}")
                stopSelf(); return START_NOT_STICKY
            }
            // Published only after start has succeeded; a failed start stops the service without
            // setting it.
            instance = this

            // Démarre le scan demandé avec un délai après la création de la projection.
            intent.getStringExtra(EXTRA_KIND)?.let { kind ->
                Handler(mainLooper).postDelayed({ startScan(this, kind) }, START_DELAY_MS)
            }
        }
        return START_NOT_STICKY
    }

    private fun start(resultCode: Int, data: Intent) {
        val mgr = getSystemService(MediaProjectionManager::class.java)
        val projection = mgr.getMediaProjection(resultCode, data)
            ?: throw IllegalStateException("autorisation refusée")
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                ScanService.instance?.log("capture vidéo arrêtée")
                stopSelf()
            }
        }, handler)

        val wm = getSystemService(WindowManager::class.java)
        val bounds = wm.maximumWindowMetrics.bounds
        val w = bounds.width()
        val h = bounds.height()
        // Three slots: one can stay held in latest while the reader fills the others.
        val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 3)
        reader.setOnImageAvailableListener({ r ->
            // Rafraîchissement autonome de la dernière image — ne plante jamais.
            val image = runCatching { r.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
            synchronized(lock) {
                // Closing the previous image returns its slot to the reader, which is what lets it
                // keep producing frames with only three buffers.
                latest?.close()
                latest = image
                latestAt = SystemClock.uptimeMillis()
            }
        }, handler)
        display = projection.createVirtualDisplay(
            "pogodex-scan", w, h, resources.displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface, null, handler,
        )
        this.projection = projection
        this.reader = reader
    }

    // Dernière image sous forme de bitmap, remise à l'échelle de référence.
    fun grab(): Frame? {
        // The copy runs under lock so the reader thread cannot close or swap the image mid-read;
        // before the first frame arrives this returns null.
        val bitmap: Bitmap = synchronized(lock) {
            val image = latest ?: return null
            val plane = image.planes[0]
            val buffer = plane.buffer.apply { rewind() }
            // Row padding in pixels: for example, width 1080, rowStride 4352 and pixelStride 4
            // give 4352 / 4 − 1080 = 8 extra pixels per line.
            val rowPadding = plane.rowStride / plane.pixelStride - image.width
            if (buffer.remaining() >= plane.rowStride * image.height) {
                // Cas standard : le tampon est copié tel quel sur toute la largeur
                // de ligne, puis recadré si les lignes ont du remplissage.
                val padded = Bitmap.createBitmap(image.width + rowPadding, image.height, Bitmap.Config.ARGB_8888)
                    .apply { copyPixelsFromBuffer(buffer) }
                if (rowPadding != 0) Bitmap.createBitmap(padded, 0, 0, image.width, image.height) else padded
            } else {
                // Tampon trop court pour rowStride × hauteur : recopie ligne à
                // ligne des seuls pixels utiles dans un tampon direct.
                val rowBuffer = ByteArray(image.width * 4)
                val frameBuffer = ByteBuffer.allocateDirect(image.width * 4 * image.height)
                for (y in 0 until image.height) {
                    // Each row starts at rowStride × y in the source, and only width × 4 bytes are
                    // taken from it.
                    buffer.position(plane.rowStride * y)
                    buffer.get(rowBuffer)
                    frameBuffer.put(rowBuffer)
                }
                frameBuffer.rewind()
                Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
                    .apply { copyPixelsFromBuffer(frameBuffer) }
            }
        }
        // Frames are normalized to REF_WIDTH with the aspect ratio kept: a 2160×4800 bitmap has
        // scale 2.0 and becomes 1080×2400.
        if (bitmap.width == REF_WIDTH) return Frame(bitmap)
        val scale = bitmap.width / REF_WIDTH.toFloat()
        val scaled = Bitmap.createScaledBitmap(bitmap, REF_WIDTH, (bitmap.height / scale).toInt(), true)
        return Frame(scaled)
    }

    /**
     * Reuses NOTIFICATION_ID, so the text of the foreground notification is replaced instead of a
     * new notification being posted.
     */
    fun status(text: String) =
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))

    override fun onDestroy() {
        instance = null
        // The display is released before its target reader is closed; then the held image is
        // closed under lock, the projection is stopped, and finally the capture thread is quit.
        display?.release(); reader?.close()
        synchronized(lock) { latest?.close(); latest = null }
        projection?.stop()
        thread.quitSafely()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Scan assisté", NotificationManager.IMPORTANCE_LOW))
    }

    private fun notification(text: String): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("Pogodex — scan vidéo")
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            // Deux actions : arrêter le scan seul, ou arrêter aussi la capture.
            .addAction(notificationAction(this, ACTION_STOP_SCAN, "Stop"))
            .addAction(notificationAction(this, ACTION_QUIT, "Arrêter la capture"))
            .build()

    companion object {
        private const val TAG = "PogodexCapture"
        private const val CHANNEL_ID = "scan"
        private const val NOTIFICATION_ID = 2
        private const val ACTION_QUIT = "pro.jaltatia.pogodex.STOP_CAPTURE"
        private const val ACTION_STOP_SCAN = "pro.jaltatia.pogodex.STOP_SCAN"
        private const val REF_WIDTH = 1080
        // Délai avant de démarrer le scan après la création de la projection.
        private const val START_DELAY_MS = 1200L

        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_DATA = "data"

        // Type de scan à lancer une fois la capture prête.
        const val EXTRA_KIND = "kind"

        @Volatile
        var instance: CaptureService? = null
            private set

        // Request codes derived from each action's hash keep the stop-scan and quit PendingIntents
        // apart; both restart this service with only an action set, which onStartCommand handles
        // before any projection work.
        private fun notificationAction(ctx: CaptureService, action: String, label: String): Notification.Action {
            val i = PendingIntent.getService(ctx, action.hashCode(),
                Intent(ctx, CaptureService::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE)
            return Notification.Action.Builder(null, label, i).build()
        }
    }
}
