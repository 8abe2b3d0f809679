/*
 * Sorts map entries by value from largest to smallest by calling compareValues with its arguments
 * swapped.
 */
package pro.jaltatia.pogodex.scan.live

import kotlin.comparisons.compareValues

/** Entrées par valeur décroissante. */
class EntryValueDescending : Comparator<Map.Entry<Number, Comparable<*>?>> {
    /**
     * compareValues ranks null below any value, so swapping the arguments puts entries with a null
     * value last.
     */
    override fun compare(a: Map.Entry<Number, Comparable<*>?>, b: Map.Entry<Number, Comparable<*>?>) =
        compareValues(b.value, a.value)
}
