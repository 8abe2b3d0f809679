/*
 * Turns OCR words from the grid into values: parseLabel walks the words in order and fills a
 * Label, level reads a level with look-alike digit fixes and a half-level mark, and parseForm
 * pulls form and costume numbers.
 */
package pro.jaltatia.pogodex.scan

/** Parsing pur de la grille utilisateur. Aucune dépendance Android → testable en JVM. */
object Grid {

    val IVS_RE = Regex("""(\d{1,2})/(\d{1,2})/(\d{1,2})""")

    fun level(text: String): Double? {
        var s = text.trim()
        if (s.isEmpty() || s[0] !in "Ll") return null
        // Drops a percentage and everything after it, so "L30 98%" leaves "L30 ".
        s = s.replace(Regex("""\d{1,3}%.*$"""), "")
        var derniere = 0
        // A trailing apostrophe-like mark means a half level, so "L20'" gives 20.5.
        if (s.length > 1 && s.last() in "'\u2019\u0131,`yY") derniere = 1
        s = s.substring(1).map { when (it) {
            'O', 'o' -> '0'
            'I', 'i', 'l', '|' -> '1'
            'S', 's' -> '5'
            'B' -> '8'
            else -> it
        } }.joinToString("").filter { it.isDigit() }
        if (s.isEmpty()) return null
        // A final 1 on a value above 55 is taken as that mark, so "L301" becomes 30.5.
        if (s.length in 2..3 && s.toInt() > 55 && s.endsWith("1")) { s = s.dropLast(1); derniere = 1 }
        if (s.length > 2) return null
        return s.toInt().takeIf { it in 1..55 }?.plus(if (derniere != 0) 0.5 else 0.0)
    }

    private fun formNum(s: String?): Int? =
        s?.map { when (it) { 'O', 'o' -> '0'; 'I', 'l', '|' -> '1'; else -> it } }?.joinToString("")
            ?.take(5)?.toIntOrNull()

    /** Numéros de forme base / costume lus dans le texte (null si non lus). */
    fun parseForm(text: String): Pair<Int?, Int?> {
        val b = Regex("""[Ff]orm\w*\s*:?\s*(?:\S{0,40}?\s*\(\s*)?(\d[\doOlI|]*)""").find(text)
        val c = Regex("""[Cc]ostum\w*\s*:?\s*(?:\S{0,40}?\s*\(\s*)?(\d[\doOlI|]*)""").find(text)
        return formNum(b?.groupValues?.get(1)) to formNum(c?.groupValues?.get(1))
    }

    fun parseLabel(ws: List<Word>): Label {
        val lv = Label()
        for ((i, w) in ws.withIndex()) {
            val m = IVS_RE.find(w.text)
            // The triple is kept only when all three values are at most 15.
            if (m != null && m.groupValues.drop(1).all { it.toInt() <= 15 }) {
                lv.ivs = m.groupValues.drop(1).map { it.toInt() }
                continue
            }
            // "0/0" is handled as a percent sign, so "980/0" gives 98.
            if (w.text.contains(Regex("""^\d{1,3}(%|0/0)"""))) {
                lv.ivPct = (if (w.text.contains("%"))
                    Regex("""\d+""").find(w.text)!!.value.take(3) else w.text.substringBefore("0/0")
                ).toIntOrNull()?.takeIf { it <= 100 }
                continue
            }
            if (w.text.firstOrNull() in listOf('L', 'l') && lv.niveau == null) {
                // Mot suivant collé au mot courant (moins de 12 px d'écart)
                val suite = ws.getOrNull(i + 1)?.takeIf { it.x - (w.x + w.w) < 12 }?.text.orEmpty()
                // Only the first level word counts; the glued next word is tried first, then the
                // word alone.
                lv.niveau = level(w.text + suite) ?: level(w.text)
            }
        }
        // IVs, when read, replace the percentage: 15/14/13 sums to 42, and 4200/45 rounds to 93.
        lv.ivs?.let { lv.ivPct = Math.round(it.sum() * 100.0 / 45).toInt() }
        return lv
    }
}
