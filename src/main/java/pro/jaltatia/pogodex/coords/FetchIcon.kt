package pro.jaltatia.pogodex.coords

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchIcon(path: String, context: Context) {
    // Decoding runs on IO; the maps and views are updated back on the caller's context.
    val (full, trim) = withContext(Dispatchers.IO) { decodeIcon(path, context) }
    CoordsBubble.icons[path] = full
    CoordsBubble.thumbs[path] = trim
    // Replace the views waiting for this icon with the thumbnail.
    CoordsBubble.waiting.remove(path)?.forEach { face -> trim?.let { face.setImageBitmap(it) } }
}
