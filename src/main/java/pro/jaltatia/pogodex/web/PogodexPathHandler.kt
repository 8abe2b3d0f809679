/*
 * Answers WebView asset requests by mapping a request path to a local file or stream. The handler
 * first rejects paths that ImageStore.isSafePath refuses. It then tries dataset scripts, image
 * directories and web assets in that order, returning at the first branch that matches. A null
 * result lets the asset loader treat the path as unhandled. The three stores are obtained once at
 * construction and shared by every request.
 */
package pro.jaltatia.pogodex.web

import android.content.Context
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import pro.jaltatia.pogodex.sync.DataStore
import pro.jaltatia.pogodex.sync.ImageStore
import pro.jaltatia.pogodex.sync.WebStore

/**
 * Serves <path> from local storage:
 *   <dataset>.js        -> dataset file (or empty JS if unavailable)
 *   <image dir>/<path>  -> image file, fetched on demand if missing
 *   anything else       -> web asset from the web store
 */
class PogodexPathHandler(context: Context) : WebViewAssetLoader.PathHandler {

    private val context = context.applicationContext
    private val data = DataStore.get(context)
    private val images = ImageStore.get(context)
    private val web = WebStore.get(context)

    override fun handle(path: String): WebResourceResponse? {
        // An empty path, meaning the root, is served as splash.html.
        val p = path.ifEmpty { "splash.html" }
        if (!ImageStore.isSafePath(p)) return null

        // <dataset>.js
        if (p.endsWith(".js") && !p.contains('/')) {
            val dataset = p.removeSuffix(".js")
            // A name outside DATASETS still counts as a dataset if the data store has a file for
            // it. A listed name with no file gets an empty script instead of falling through to
            // the web-asset branch.
            if (dataset in DATASETS || data.jsFile(dataset) != null) {
                val jsFile = data.jsFile(dataset)
                return if (jsFile == null) {
                    // empty JS if dataset unavailable
                    WebResourceResponse("text/javascript", "utf-8",
                        ByteArrayInputStream(ByteArray(0)))
                } else {
                    WebResourceResponse("text/javascript", "utf-8", FileInputStream(jsFile))
                }
            }
        }

        // <image dir>/<path>
        for (dir in IMAGE_DIRS) {
            // The trailing slash keeps prefixes distinct, so "sprites_tmp/a.png" matches only
            // sprites_tmp and not sprites.
            if (p.startsWith("$dir/")) {
                val cached = images.file(p)?.takeIf { it.isFile }
                // A cached image is used only when it exists as a regular file. Otherwise fetchNow
                // runs synchronously with the data store, and a null from it gives a null
                // response.
                val file = cached ?: images.fetchNow(p, data) ?: return null
                return WebResourceResponse(mimeType(p), null, FileInputStream(file))
            }
        }

        // everything else: web asset
        val stream = web.open(p) ?: return null
        val type = mimeType(p)
        // Charset is utf-8 only for text types and types ending in json. For example,
        // "application/manifest+json" gets utf-8, while "image/png" gets null.
        return WebResourceResponse(type, if (type.startsWith("text/") || type.endsWith("json")) "utf-8" else null, stream)
    }

    companion object {
        val DATASETS = setOf(
            "manifest", "names", "metadata", "releasedates", "gender-ratios",
            "evolutions", "backgrounds", "sprite-migrations", "image-revisions",
            "wild-spawns", "news", "moves",
        )
        val IMAGE_DIRS = listOf("sprites", "sprites_tmp", "LocationCards")

        /**
         * The extension is the text after the last dot, lowercased, so "Font.WOFF2" maps to
         * "font/woff2". A path with no dot yields "" and falls to application/octet-stream.
         */
        fun mimeType(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
            "html" -> "text/html"
            "css" -> "text/css"
            "js" -> "text/javascript"
            "json" -> "application/json"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "jpg", "jpeg" -> "image/jpeg"
            "svg" -> "image/svg+xml"
            "woff2" -> "font/woff2"
            "woff" -> "font/woff"
            "webmanifest" -> "application/manifest+json"
            else -> "application/octet-stream"
        }
    }
}
