package pro.jaltatia.pogodex.coords

import org.json.JSONObject

private class WildSpawnsSorter<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        fun sr(x: T) = (x as JSONObject).optDouble("spawnRate", 0.0)
        // Arguments are swapped to sort by descending spawnRate; a missing value counts as 0.0 and
        // sorts last.
        return sr(b).compareTo(sr(a))
    }
}
