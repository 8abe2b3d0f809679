package pro.jaltatia.pogodex.scan.pokedex

import java.text.Normalizer

/** Un mot lu par l'OCR, boîte (l, t, r, b) en pixels. */
data class Word(val text: String, val l: Int, val t: Int, val r: Int, val b: Int) {
    /** Majuscules sans accents ; espaces et ponctuation gardés. */
    val plain: String = Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").uppercase()
    val h get() = b - t
    val cx get() = (l + r) / 2

    /** Le même mot descendu de dy (repère du document). */
    fun shifted(dy: Int) = copy(t = t + dy, b = b + dy)
}
