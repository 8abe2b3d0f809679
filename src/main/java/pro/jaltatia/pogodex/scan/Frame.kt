package pro.jaltatia.pogodex.scan

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

/** Une capture d'écran : pixels ARGB (pas = largeur) et niveaux de gris OpenCV à la demande. */
class Frame(val bmp: Bitmap) {
    val width = bmp.width
    val height = bmp.height
    val pixels: IntArray by lazy { IntArray(width * height).also { bmp.getPixels(it, 0, width, 0, 0, width, height) } }

    /** Gris 8 bits (pondération 299/587/114), calculé à la première utilisation. */
    val gray: Mat by lazy {
        val g = ByteArray(width * height) { i ->
            val c = pixels[i]
            (((c shr 16 and 255) * 299 + (c shr 8 and 255) * 587 + (c and 255) * 114) / 1000).toByte()
        }
        Mat(height, width, CvType.CV_8UC1).apply { put(0, 0, g) }
    }
}
