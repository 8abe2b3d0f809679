package pro.jaltatia.pogodex.coords

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import pro.jaltatia.pogodex.sync.DataStore
import pro.jaltatia.pogodex.sync.ImageStore

/** Icon → (full, trimmed thumbnail). The stored file is used when present, otherwise
 * it is fetched; if trimming fails, the full bitmap serves as thumbnail. */
internal fun decodeIcon(path: String, context: Context): Pair<Bitmap?, Bitmap?> = runCatching {
    // Any failure while loading or fetching yields (null, null) instead of throwing.
    val store = ImageStore.get(context)
    val file = store.file(path)?.takeIf { it.isFile } ?: store.fetchNow(path, DataStore.get(context))
    // An undecodable file gives a null bitmap, so both halves are null.
    file?.path?.let(BitmapFactory::decodeFile)
}.getOrNull().let { full ->
    full to full?.let { runCatching { CoordsBubble.trim(it) }.getOrDefault(it) }
}
