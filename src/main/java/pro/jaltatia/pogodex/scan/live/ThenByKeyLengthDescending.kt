package pro.jaltatia.pogodex.scan.live

import kotlin.comparisons.compareValues

/** À égalité selon [base] : la clé au plus grand nombre de chiffres d'abord. */
class ThenByKeyLengthDescending(
    private val base: Comparator<Map.Entry<Number, Comparable<*>?>>,
) : Comparator<Map.Entry<Number, Comparable<*>?>> {
    /**
     * Digits are counted on the key truncated to Int, for example 123.9 gives 3. A minus sign
     * counts as one character.
     */
    override fun compare(a: Map.Entry<Number, Comparable<*>?>, b: Map.Entry<Number, Comparable<*>?>) =
        base.compare(a, b).takeIf { it != 0 }
            ?: compareValues(b.key.toInt().toString().length, a.key.toInt().toString().length)
}
