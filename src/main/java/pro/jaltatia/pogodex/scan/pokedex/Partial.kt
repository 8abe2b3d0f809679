package pro.jaltatia.pogodex.scan.pokedex

/** A partially visible tile awaiting completion by scrolling. */
data class Partial(
    val kind: Kind,
    val col: Int,
    /** Top of the visible part. */
    val y0: Int,
    /** Bottom of the visible part. */
    val y1: Int,
    val cutTop: Boolean,
)
