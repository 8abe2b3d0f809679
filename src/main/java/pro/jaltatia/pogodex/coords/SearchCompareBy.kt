package pro.jaltatia.pogodex.coords

import kotlin.comparisons.compareValues
import org.json.JSONObject

/** Rang : légendaires d'abord, puis les entrées avec un second élément ou un troisième vrai, puis le reste. */
private class SearchCompareBy : Comparator<Triple<JSONObject, Any?, Boolean>> {
    override fun compare(a: Triple<JSONObject, Any?, Boolean>, b: Triple<JSONObject, Any?, Boolean>): Int {
        fun rank(t: Triple<JSONObject, Any?, Boolean>) = when {
            CoordsBubble.isLegend(t.first) -> 0 // légendaire : en tête
            t.second != null || t.third -> 1
            else -> 2
        }
        return compareValues(rank(a), rank(b))
    }
}
