/*
 * Runs on-device text recognition on a bitmap and returns the recognized words with boxes in the
 * original image's coordinates, sorted top to bottom, then left to right. The work can be limited
 * to a region, upscaled by an integer factor, or done on a black and white copy. words() first
 * checks a per-bitmap cache keyed by region and signed scale, and only on a miss calls read().
 * read() crops, scales, binarizes, waits for the recognizer result, and maps each element back to
 * image coordinates.
 */
package pro.jaltatia.pogodex.scan

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

class Ocr {

    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    // Results cached per bitmap, access-ordered LRU of the last 3 bitmaps.
    // Access is synchronized on the map itself.
    private val cache = object : LinkedHashMap<Bitmap, HashMap<Pair<Rect?, Int>, List<Word>>>(4, 0.75f, true) {
        // Because the map is access-ordered, adding a fourth bitmap evicts the least recently used
        // one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Bitmap, HashMap<Pair<Rect?, Int>, List<Word>>>?) =
            size > 3
    }

    /** OCR of img, box in image coordinates (or null = full frame). Cache key uses -scale when binarized. */
    suspend fun words(img: Bitmap, box: Rect? = null, scale: Int = 1, binarize: Boolean = false): List<Word> {
        // The box is copied so later changes to the caller's Rect cannot alter the stored key;
        // negating the scale keeps binarized results apart, e.g. scale 2 binarized keys as -2.
        val key = (box?.let { Rect(it) }) to (if (binarize) -scale else scale)
        synchronized(cache) { cache[img]?.get(key) }?.let { return it }
        val out = read(img, box, scale, binarize)
        synchronized(cache) { cache.getOrPut(img) { HashMap() }[key] = out }
        return out
    }

    private suspend fun read(img: Bitmap, box: Rect?, scale: Int, binarize: Boolean): List<Word> {
        // Clamping keeps the crop inside the bitmap: left and top stay at most width-1 and
        // height-1, right and bottom at least 1.
        val r = box?.let {
            Rect(
                it.left.coerceIn(0, img.width - 1), it.top.coerceIn(0, img.height - 1),
                it.right.coerceIn(1, img.width), it.bottom.coerceIn(1, img.height)
            )
        }
        // Regions under 4 pixels in either dimension, including ones clamped flat or inverted,
        // yield no words without running recognition.
        if (r != null && (r.width() < 4 || r.height() < 4)) return emptyList()
        var src = r?.let { Bitmap.createBitmap(img, it.left, it.top, it.width(), it.height()) } ?: img
        if (scale != 1) src = Bitmap.createScaledBitmap(src, src.width * scale, src.height * scale, true)
        if (binarize) src = binarized(src)
        val text = suspendCancellableCoroutine<Text> { cont ->
            recognizer.process(InputImage.fromBitmap(src, 0))
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resumeWithException(it) }
        }
        val ox = r?.left ?: 0
        val oy = r?.top ?: 0
        val out = ArrayList<Word>()
        for (b in text.textBlocks) for (l in b.lines) for (e in l.elements) {
            // Elements without a bounding box are dropped.
            val bb = e.boundingBox ?: continue
            // Integer division by scale maps boxes back to crop pixels, and the crop offset then
            // gives image coordinates; e.g. left 50 at scale 2 in a crop starting at x=100 gives
            // 125.
            out.add(Word(e.text, bb.left / scale + ox, bb.top / scale + oy, bb.width() / scale, bb.height() / scale))
        }
        return out.sortedWith(compareBy({ it.y }, { it.x }))
    }

    /** Adaptive Gaussian threshold to a black and white image. */
    private fun binarized(b: Bitmap): Bitmap {
        val src = Mat(); val gray = Mat(); val bin = Mat()
        Utils.bitmapToMat(b, src)
        Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.adaptiveThreshold(
            gray, bin, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 31, 15.0
        )
        Imgproc.cvtColor(bin, src, Imgproc.COLOR_GRAY2RGBA)
        val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(src, out)
        src.release(); gray.release(); bin.release()
        return out
    }
}
