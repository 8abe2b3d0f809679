package pro.jaltatia.pogodex.overlay

import kotlin.math.abs
import kotlin.math.min

/**
 * Trie des (lat, lng, …) par distance carrée à (lat, lng) : écart de longitude replié sur 360°
 * et pondéré par [k].
 */
internal class PositionZoneComparator(
    private val lng: Double,
    private val k: Double,
    private val lat: Double,
) : Comparator<Triple<Number, Number, *>> {
    override fun compare(a: Triple<Number, Number, *>, b: Triple<Number, Number, *>): Int {
        // The longitude gap wraps across 180°, so 179 and -179 are 2° apart, not 358°. k scales
        // this gap against latitude.
        val dlngA = abs(a.second.toDouble() - lng); val dA = min(dlngA, 360.0 - dlngA) * k
        val dlngB = abs(b.second.toDouble() - lng); val dB = min(dlngB, 360.0 - dlngB) * k
        // Comparing squared distances gives the same order as true distances without a square
        // root.
        return (dA * dA + (a.first.toDouble() - lat).let { it * it })
            .compareTo(dB * dB + (b.first.toDouble() - lat).let { it * it })
    }
}
