package pro.jaltatia.pogodex.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import pro.jaltatia.pogodex.sync.ApiClient
import pro.jaltatia.pogodex.sync.DataStore
import pro.jaltatia.pogodex.sync.ImageStore

/**
 * Récupère une icône : téléchargée si le chemin est une adresse https,
 * lue dans les ressources de l'APK pour les chemins `quests/`, sinon
 * dans le cache d'images de l'application. Mémorise le résultat (null en
 * cas d'échec) et, si l'icône a pu être lue, l'applique aux vues en attente.
 */
private suspend fun loadIcon(path: String, context: Context) {
    val bmp = withContext(Dispatchers.IO) {
        // Network, asset and decode errors all end up as a null bitmap.
        runCatching {
            when {
                // A non-success status or a missing body gives null instead of throwing.
                path.startsWith("https://") -> ApiClient.http
                    .newCall(Request.Builder().url(path).build())
                    .execute().use { r ->
                        if (r.isSuccessful) r.body?.bytes()
                            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } else null
                    }
                path.startsWith("quests/") -> context.assets.open(path)
                    .use { BitmapFactory.decodeStream(it) }
                else -> {
                    // Uses the cached file when it exists, otherwise fetches it now.
                    val store = ImageStore.get(context)
                    (store.file(path)?.takeIf { it.isFile } ?: store.fetchNow(path, DataStore.get(context)))
                        ?.let { BitmapFactory.decodeFile(it.path) }
                }
            }
        }.getOrNull()
    }
    // Null is stored too, so a failed path still gets an entry.
    QuestPanel.icons[path] = bmp
    // Waiting views are removed even on failure. They keep their current image, and rebind is
    // skipped.
    QuestPanel.waiting.remove(path)?.forEach { (img, rebind) ->
        if (bmp != null) {
            img.setImageBitmap(bmp)
            rebind()
        }
    }
}
