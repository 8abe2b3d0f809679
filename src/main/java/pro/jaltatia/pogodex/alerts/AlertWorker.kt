package pro.jaltatia.pogodex.alerts

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Déclenche une alerte des manquants au bon moment. */
class AlertWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * This always returns success, so WorkManager never retries. Repeat runs for the same id are
     * dropped by MissingAlerts.show.
     */
    override fun doWork(): Result {
        // Une entrée sans id termine la tâche sans rien afficher.
        val id = inputData.getString("id") ?: return Result.success()
        MissingAlerts.show(applicationContext, id,
            inputData.getString("title").orEmpty(), inputData.getString("text").orEmpty(),
            inputData.getString("page"))
        return Result.success()
    }
}
