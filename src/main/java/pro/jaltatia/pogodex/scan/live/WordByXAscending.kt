package pro.jaltatia.pogodex.scan.live

import kotlin.comparisons.compareValues
import pro.jaltatia.pogodex.scan.Word

/** Mots de gauche à droite (x croissant). */
class WordByXAscending : Comparator<Word> {
    /**
     * Equal x gives 0, so a stable sort keeps those words in their incoming order.
     */
    override fun compare(a: Word, b: Word) = compareValues(a.x, b.x)
}
