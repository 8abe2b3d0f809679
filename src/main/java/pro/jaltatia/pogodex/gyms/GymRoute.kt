package pro.jaltatia.pogodex.gyms

/**
 * Ordonne les arènes en une tournée "plus proche voisin" : de chaque point au
 * point le plus proche non encore visité, en distance réelle.
 *
 * Améliorée en 2-opt : on renverse les segments tant que ça raccourcit la
 * tournée, dans un temps borné.
 */
object GymRoute {

    fun order(gyms: List<Gym>, start: Pair<Double, Double>?): List<Gym> {
        // Fewer than three gyms leave nothing to reorder. They are sorted by distance from the
        // start if there is one, otherwise kept as given.
        if (gyms.size < 3) {
            return if (start == null) gyms
            else gyms.sortedBy { distanceKm(start.first, start.second, it.lat, it.lng) }
        }
        val n = gyms.size
        // Full n×n matrix, so memory and distance calls grow with n².
        val d = Array(n) { i -> DoubleArray(n) { j -> distanceKm(gyms[i].lat, gyms[i].lng, gyms[j].lat, gyms[j].lng) } }
        val s = DoubleArray(n) { i ->
            if (start == null) 0.0 else distanceKm(start.first, start.second, gyms[i].lat, gyms[i].lng)
        }
        /** Ancrage : l'arène la plus proche du départ connu, sinon l'arène
         * la plus au nord. */
        val anchor = if (start != null) (0 until n).minBy { s[it] }
        else (0 until n).maxBy { gyms[it].lat }
        val route = IntArray(n)
        val used = BooleanArray(n)
        route[0] = anchor
        used[anchor] = true
        for (k in 1 until n) {
            val last = route[k - 1]
            var nearest = -1
            for (i in 0 until n) {
                if (used[i]) continue
                // Strict comparison keeps the lowest index on ties.
                if (nearest < 0 || d[last][i] < d[last][nearest]) nearest = i
            }
            route[k] = nearest
            used[nearest] = true
        }
        // -1 stands for the start point. With no start every s is 0, so the first leg costs
        // nothing.
        fun dist(a: Int, b: Int) = if (a == -1) s[b] else d[a][b]
        val deadline = System.currentTimeMillis() + BUDGET_MS
        var improved = true
        while (improved && System.currentTimeMillis() < deadline) {
            improved = false
            for (i in 0 until n - 1) {
                for (j in i + 1 until n) {
                    /** Renverser route[i..j] remplace (a-b) et (c-z) par (a-c)
                     * et (b-z) : on regarde si ça paie. */
                    val a = if (i == 0) /* départ fictif */ -1 else route[i - 1]
                    val b = route[i]
                    val c = route[j]
                    // The tour is open and never returns to the start, so there is no edge after
                    // the last gym.
                    val z = if (j == n - 1) -1 else route[j + 1]
                    val before = dist(a, b) + (if (z == -1) 0.0 else d[c][z])
                    val after = dist(a, c) + (if (z == -1) 0.0 else d[b][z])
                    // The small margin keeps rounding noise from swapping segments back and forth
                    // forever.
                    if (after < before - 1e-9) {
                        var l = i
                        var r = j
                        while (l < r) {
                            val t = route[l]; route[l] = route[r]; route[r] = t
                            l++; r--
                        }
                        improved = true
                    }
                }
                // The deadline is also checked inside a pass, and the route at that point is
                // returned as is.
                if (System.currentTimeMillis() >= deadline) break
            }
        }
        return route.map { gyms[it] }
    }

    /** Temps maximal accordé à l'amélioration 2-opt. */
    private const val BUDGET_MS = 600L
}
