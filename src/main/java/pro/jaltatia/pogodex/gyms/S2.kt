package pro.jaltatia.pogodex.gyms

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Couvreur S2 minimal : calcule les cellIDs S2 qui recouvrent un rayon autour d'un point, à un niveau
 * donné.
 */
object S2 {

    private const val MAX_LEVEL = 30
    private const val LOOKUP_BITS = 4
    private const val SWAP_MASK = 0x01
    private const val INVERT_MASK = 0x02

    // Courbe de Hilbert : position -> ij, et changement d'orientation selon la position.
    private val POS_TO_IJ = arrayOf(
        intArrayOf(0, 1, 3, 2), intArrayOf(0, 2, 3, 1),
        intArrayOf(3, 2, 0, 1), intArrayOf(3, 1, 0, 2),
    )
    private val POS_TO_ORIENTATION = intArrayOf(1, 0, 0, 3)

    // Table de recherche (taille 1024) : (i 4b, j 4b, orientation 2b) -> (position 8b, orientation 2b).
    private val LOOKUP_POS = IntArray(1 shl (2 * LOOKUP_BITS + 2))
    init {
        // One walk per starting orientation, each filling all 256 (i, j) pairs.
        for (o in 0..3) initLookup(0, 0, 0, o, 0, o)
    }

    private fun initLookup(level: Int, i: Int, j: Int, origOrientation: Int, pos: Int, orientation: Int) {
        if (level == LOOKUP_BITS) {
            val ij = (i shl LOOKUP_BITS) + j
            LOOKUP_POS[(ij shl 2) + origOrientation] = (pos shl 2) + orientation
        } else {
            for (childPos in 0..3) {
                val childIj = POS_TO_IJ[orientation][childPos]
                initLookup(level + 1,
                    (i shl 1) + (childIj ushr 1), (j shl 1) + (childIj and 1),
                    origOrientation, (pos shl 2) + childPos, orientation xor POS_TO_ORIENTATION[childPos])
            }
        }
    }

    /** cellID S2 (64 bits) d'un point au niveau donné. */
    fun cellId(lat: Double, lng: Double, level: Int): Long {
        val la = Math.toRadians(lat)
        val lo = Math.toRadians(lng)
        val x = cos(la) * cos(lo); val y = cos(la) * sin(lo); val z = sin(la)
        val ax = abs(x); val ay = abs(y); val az = abs(z)
        var face = if (ax > ay) { if (ax > az) 0 else 2 } else { if (ay > az) 1 else 2 }
        val f = when (face) { 0 -> x; 1 -> y; else -> z }
        // Negative dominant axes map to faces 3 to 5.
        if (f < 0) face += 3

        val (u, v) = when (face) {
            0 -> y / x to z / x
            1 -> -x / y to z / y
            2 -> -x / z to -y / z
            3 -> z / x to y / x
            4 -> z / y to -x / y
            else -> -y / z to -x / z // 5
        }
        val s = uvToSt(u); val t = uvToSt(v)
        val ij = fromFaceIj(face, stToIj(s), stToIj(t))
        return parent(ij, level)
    }

    private fun uvToSt(u: Double): Double =
        if (u >= 0) 0.5 * sqrt(1 + 3 * u) else 1 - 0.5 * sqrt(1 - 3 * u)

    private fun stToIj(s: Double): Int =
        max(0L, min((1L shl MAX_LEVEL) - 1, floor(s * (1L shl MAX_LEVEL)).toLong())).toInt()

    /** Encode (face, ij) en cellID feuille (niveau 30) via la table de recherche. */
    private fun fromFaceIj(face: Int, i: Int, j: Int): Long {
        var n = face.toLong() shl (MAX_LEVEL * 2)
        // Odd faces start with i and j swapped.
        var bits = face and SWAP_MASK
        // Eight 4-bit chunks cover the 30-bit i and j. The top chunk holds only 2 significant
        // bits, so its position stays below 16 and never reaches the face bits.
        for (k in 7 downTo 0) {
            val mask = (1 shl LOOKUP_BITS) - 1
            val iIdx = (i shr (k * LOOKUP_BITS)) and mask
            val jIdx = (j shr (k * LOOKUP_BITS)) and mask
            bits = LOOKUP_POS[bits + (iIdx shl (LOOKUP_BITS + 2)) + (jIdx shl 2)]
            n = n or ((bits ushr 2).toLong() shl (k * 2 * LOOKUP_BITS))
            // Only the orientation bits are carried to the next chunk.
            bits = bits and (SWAP_MASK or INVERT_MASK)
        }
        // Shifting left and setting bit 0 marks a leaf (level 30).
        n = (n * 2) + 1
        return n
    }

    /** Représentation décimale non signée d'un cellID. */
    fun token(id: Long): String = java.lang.Long.toUnsignedString(id)

    /**
     * Cellules S2 (au niveau `level`) couvrant la disque de rayon `radiusKm` autour de (lat, lng).
     * Réseau à faible `stepKm`, dédoublonné.
     */
    fun cover(lat: Double, lng: Double, radiusKm: Double, level: Int, stepKm: Double = 0.1): List<Long> {
        val ids = LinkedHashSet<Long>()
        // Padding by one step keeps cells that touch the rim.
        val reach = radiusKm + stepKm
        val dLat = stepKm / 111.32
        // Longitude degrees shrink with cos(lat). The 0.01 floor avoids dividing by zero near the
        // poles.
        val dLng = stepKm / (111.32 * cos(Math.toRadians(lat)).coerceAtLeast(0.01))
        // With radius 1 and step 0.1: reach is 1.1, n is 12, giving a 25×25 grid of 625 samples.
        val n = (reach / stepKm).toInt() + 1
        for (a in -n..n) for (b in -n..n) {
            val la = lat + a * dLat; val ln = lng + b * dLng
            if (distanceKm(lat, lng, la, ln) <= reach) ids.add(cellId(la, ln, level))
        }
        return ids.toList()
    }

    private fun parent(id: Long, level: Int): Long {
        // Garde les bits au-dessus du marqueur de niveau, efface ceux du dessous, puis pose le marqueur.
        val marker = 1L shl ((MAX_LEVEL - level) * 2)
        // -marker has every bit at and above the marker set. At level 30 the marker is 1 and only
        // bit 0 is forced.
        return (id and -marker) or marker
    }
}
