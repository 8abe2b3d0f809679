package pro.jaltatia.pogodex.coords

import org.json.JSONObject

/** Sorts by distance, an unknown distance counting as 0. */
internal class DistanceComparator<T> : Comparator<JSONObject> {
    /**
     * An unknown distance ties with 0 km, so it sorts before any positive distance.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(CoordsBubble.distanceKm(a) ?: 0.0, CoordsBubble.distanceKm(b) ?: 0.0)
}
