package pro.jaltatia.pogodex.scan

import java.text.Normalizer

object Txt {
    private val marks = Regex("\\p{M}+")
    private val nonAlnum = Regex("[^A-Z0-9]")

    /** Comparaison de termes : on ignore casse, accents et ponctuation. */
    fun plain(t: String): String {
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // stripped; "Évolu-tion!" gives "EVOLUTION".
        return Normalizer.normalize(t, Normalizer.Form.NFD)
            .replace(marks, "").uppercase().replace(nonAlnum, "")
    }

    /** Rétablit les chiffres confondus par l'OCR. */
    fun fixDigits(t: String): String = t.map {
        when (it) {
            'O', 'o', 'D', 'Q' -> '0'
            'I', 'l', 'L', '!', '|', 'i' -> '1'
            'Z', 'z' -> '2'
            'S', 's' -> '5'
            'B' -> '8'
            else -> it
        }
    }.joinToString("")

    /** Rétablit les lettres confondues par l'OCR. */
    fun fixLetters(t: String): String = t.map {
        when (it) {
            '0' -> 'O'
            '1' -> 'I'
            '5' -> 'S'
            '8' -> 'B'
            else -> it
        }
    }.joinToString("")

    /** Extrait un nombre plausible (moins de 10 chiffres). */
    fun digits(t: String?): Int? {
        val d = t?.filter { it.isDigit() } ?: return null
        // Ten digits can exceed Int.MAX_VALUE (2147483647), so ten or more are rejected; input
        // with no digits also gives null.
        if (d.isEmpty() || d.length >= 10) return null
        return d.toInt()
    }

    class Line(val cy: Float, val words: MutableList<Word>) {
        val text: String get() = words.joinToString(" ") { it.text }
    }

    /** Regroupe les mots en lignes par centre vertical commun. */
    fun lines(ws: List<Word>, tol: Int = 18): List<Line> {
        val out = mutableListOf<Line>()
        // A word joins the previous line when its center is within tol of that line's first
        // center, which is never updated; centers 100, 115 and 130 with tol 18 give lines {100,
        // 115} and {130}.
        for (w in ws.sortedBy { it.y + it.h / 2f }) {
            val cy = w.y + w.h / 2f
            if (out.isNotEmpty() && kotlin.math.abs(out.last().cy - cy) <= tol) {
                out.last().words += w
            } else out += Line(cy, mutableListOf(w))
        }
        out.forEach { it.words.sortBy { w -> w.x } }
        return out
    }
}
