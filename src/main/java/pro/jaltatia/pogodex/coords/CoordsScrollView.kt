package pro.jaltatia.pogodex.coords

import android.content.Context
import android.view.View
import android.widget.ScrollView

import kotlin.math.min

import pro.jaltatia.pogodex.overlay.Overlay

/** ScrollView plafonnée en hauteur selon le mode d'affichage. */
class CoordsScrollView(private val c: Context) : ScrollView(c) {
    /**
     * AT_MOST lets shorter content keep its own height; only taller content is capped and scrolls.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Picking is checked first, so it overrides column mode.
        val ratio = when {
            CoordsBubble.picking -> 0.8f     // sélecteur ouvert
            CoordsBubble.column -> 0.6f      // mode colonne
            else -> 0.5f
        }
        // Example: on a 2000 px screen in column mode, the cap is 2000 × 0.6 = 1200 px.
        var maxH = (c.resources.displayMetrics.heightPixels * ratio).toInt()
        // En pliée : pas plus haut que la hauteur repliée ; le mode colonne en est exempt.
        if (CoordsBubble.collapsed && !CoordsBubble.column) maxH = min(maxH, Overlay.foldedHeight(c, 56))
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST))
    }
}
