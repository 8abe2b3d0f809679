package pro.jaltatia.pogodex.scan.pokedex

import android.graphics.Bitmap

/** Capture plein écran, pixels matérialisés une fois ; niveaux de gris calculés à la demande. */
class Frame(val bitmap: Bitmap) {
    val w = bitmap.width
    val h = bitmap.height
    /**
     * Pixels are packed ARGB ints with row stride w.
     */
    val px = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }

    /** Luminance (pondération 299/587/114), calculée à la première utilisation. */
    val gray by lazy {
        // For example, pure white gives 255000 / 1000 = 255.
        IntArray(w * h) { i -> val c = px[i]; ((c shr 16 and 255) * 299 + (c shr 8 and 255) * 587 + (c and 255) * 114) / 1000 }
    }

    /**
     * x1 and y1 are exclusive.
     */
    fun crop(x0: Int, y0: Int, x1: Int, y1: Int): Bitmap =
        Bitmap.createBitmap(bitmap, x0, y0, x1 - x0, y1 - y0)
}
