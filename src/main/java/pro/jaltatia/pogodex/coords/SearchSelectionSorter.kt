package pro.jaltatia.pogodex.coords

import org.json.JSONObject

private class SearchSelectionSorter<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        fun dist(x: T): Double {
            val o = x as JSONObject
            // Tries distance_km, then distance; when both are missing or non-numeric, MAX_VALUE
            // sorts the entry last.
            return (listOf("distance_km", "distance").firstNotNullOfOrNull { k -> o.optDouble(k).takeIf { !it.isNaN() } }) ?: Double.MAX_VALUE
        }
        return dist(a).compareTo(dist(b))
    }
}
