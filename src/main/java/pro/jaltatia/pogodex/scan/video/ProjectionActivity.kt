/*
 * Shows the system screen-capture consent dialog. If the user accepts, it starts CaptureService as
 * a foreground service and forwards the granted result code, the data and the scan kind it was
 * launched with; if the user refuses, it only logs the refusal. The activity finishes itself
 * either way.
 */
package pro.jaltatia.pogodex.scan.video

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import pro.jaltatia.pogodex.scan.ScanService

/**
 * Demande la permission MediaProjection puis démarre la capture en avant-plan.
 */
class ProjectionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the consent request is already pending and its result still arrives
        // here, so asking again would show a second dialog.
        if (savedInstanceState != null) return
        val mgr = getSystemService(MediaProjectionManager::class.java)
        @Suppress("DEPRECATION")
        startActivityForResult(mgr.createScreenCaptureIntent(), REQUEST_CODE)
    }

    @Deprecated("Résultat de la demande d'autorisation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            startForegroundService(
                Intent(this, CaptureService::class.java)
                    .putExtra(CaptureService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(CaptureService.EXTRA_DATA, data)
                    .putExtra(CaptureService.EXTRA_KIND, intent.getStringExtra(CaptureService.EXTRA_KIND)),
            )
        } else {
            ScanService.instance?.log("scan assisté : capture d'écran refusée")
        }
        finish()
    }

    companion object {
        private const val REQUEST_CODE = 1
    }
}
