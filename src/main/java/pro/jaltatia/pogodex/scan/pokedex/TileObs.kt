package pro.jaltatia.pogodex.scan.pokedex

/** Observation d'une tuile. */
data class TileObs(
    val kind: Kind,
    val col: Int,
    val x0: Int, val y0: Int, val x1: Int, val y1: Int,
    val state: String,
    val uniformity: Float,
    val occluded: Float,
)
