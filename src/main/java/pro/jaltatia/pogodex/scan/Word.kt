package pro.jaltatia.pogodex.scan

import org.json.JSONObject

/**
 * Un mot lu par l'OCR, boîte en pixels de la capture. Dans une fiche assemblée,
 * y est la coordonnée de page, s l'index de la capture d'origine et ly le y dans celle-ci.
 */
data class Word(
    val text: String,
    val x: Int, val y: Int, val w: Int, val h: Int,
    val s: Int = 0,
    val ly: Int = y,
) {
    /** Texte normalisé pour les comparaisons (voir [Txt.plain]). */
    val p: String = Txt.plain(text)
    val cx: Int get() = x + w / 2

    fun toJson(): JSONObject = JSONObject()
        .put("text", text).put("x", x).put("y", y).put("w", w).put("h", h)
        .put("s", s).put("ly", ly)
}
