package pro.jaltatia.pogodex.coords

import android.content.Context
import android.widget.FrameLayout

/**
 * Captures the tile and its pick so painting can run later as a callback.
 */
internal class PickTilePainter(
    private val c: Context,
    private val tile: FrameLayout,
    private val pick: CoordsSettings.Pick,
) : () -> Unit {
    override fun invoke() = CoordsBubble.paint(c, tile, pick)
}
