package pro.jaltatia.pogodex.scan.video

import android.content.Context
import android.content.Intent
import pro.jaltatia.pogodex.scan.live.LiveScan

// Lance un scan « live-* » sur la capture vidéo puis ramène le jeu au premier plan.
fun startScan(capture: CaptureService, kind: String) {
    // Kinds without the "live-" prefix start nothing.
    if (!kind.startsWith("live-")) return
    LiveScan.start(capture, capture, kind.removePrefix("live-"))
    // If the game is not installed, the launch intent is null and nothing is opened.
    capture.packageManager.getLaunchIntentForPackage("com.nianticlabs.pokemongo")
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { capture.startActivity(it) }
}

// Demande l'autorisation de capture d'écran, puis démarre la capture pour le scan demandé.
fun requestCapture(context: Context, kind: String?) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
    context.startActivity(Intent(context, ProjectionActivity::class.java)
        .putExtra(CaptureService.EXTRA_KIND, kind)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
