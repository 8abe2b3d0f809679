package pro.jaltatia.pogodex.scan.pokedex

import android.graphics.Bitmap

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/** ML Kit Latin text recognizer and helpers built on it. */
object Ocr {
    /**
     * One recognizer serves all calls. Tasks.await blocks and throws on the main thread, so words
     * and label must run off it.
     */
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /** Words with pixel bounding boxes, in bitmap coordinates. */
    fun words(bmp: Bitmap): List<Word> =
        Tasks.await(recognizer.process(InputImage.fromBitmap(bmp, 0))).textBlocks
            .flatMap { it.lines }.flatMap { it.elements }
            .mapNotNull { e ->
                val b = e.boundingBox ?: return@mapNotNull null
                // Elements without a bounding box are dropped.
                Word(e.text, b.left, b.top, b.right, b.bottom)
            }

    /** All text of the bitmap upscaled 2x, words ordered left-to-right. */
    fun label(bmp: Bitmap): String =
        words(Bitmap.createScaledBitmap(bmp, bmp.width * 2, bmp.height * 2, true))
            .sortedBy { it.l }.joinToString(" ") { it.text }
}
