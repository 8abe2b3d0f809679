package pro.jaltatia.pogodex.scan.pokedex

import kotlin.math.roundToInt

/**
 * Device geometry. Coordinates are authored for a 1080×2340 screen and
 * linearly scaled by the actual screen width.
 */
object Geo {
    var w = 1080
        private set
    var h = 2340
        private set
    private var scale = 1f

    fun init(width: Int, height: Int) {
        w = width
        h = height
        // Only width sets the scale, and values anchored to the bottom use h directly. At 1440
        // wide the scale is 1.333 and px(235) = 313.
        scale = width / 1080f
    }

    fun px(v: Int) = (v * scale).roundToInt()

    val top get() = px(235)
    /** Y of the alert bubble. */
    val bubbleY get() = px(115)
    /** Height of the alert bubble. */
    val bubbleH get() = px(105)

    /** Circular close control near the bottom of the screen. */
    val closeCx get() = w / 2
    val closeCy get() = h - px(154)
    val closeR get() = px(80)

    fun occluded(x: Int, y: Int): Boolean {
        val dx = x - closeCx
        val dy = y - closeCy
        // Squared distances avoid sqrt, and a point exactly on the circle edge counts as occluded.
        return dx * dx + dy * dy <= closeR * closeR
    }

    /** X spans (start, end) of the four variant tiles. */
    val variantCols get() = listOf(56 to 289, 300 to 534, 545 to 779, 790 to 1024)
        .map { px(it.first) to px(it.second) }
    /** Y span of one variant tile. */
    val variantH get() = px(240)..px(340)

    /** X spans (start, end) of the form tiles. */
    val formCols get() = listOf(73 to 236, 265 to 429, 459 to 622, 651 to 816, 840 to 1007)
        .map { px(it.first) to px(it.second) }
    /** Y span of one form tile. */
    val formH get() = px(135)..px(180)
}
