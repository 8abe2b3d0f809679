package pro.jaltatia.pogodex.overlay

import java.util.Comparator

/** Trie les groupes par nombre d'éléments décroissant. */
class LargestGroupFirstComparator : Comparator<Map.Entry<*, List<*>>> {
    /**
     * Comparing b before a gives descending order, so a group of 5 comes before a group of 2.
     */
    override fun compare(a: Map.Entry<*, List<*>>, b: Map.Entry<*, List<*>>): Int =
        compareValues(b.value.size, a.value.size)
}
