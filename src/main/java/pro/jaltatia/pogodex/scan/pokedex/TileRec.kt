package pro.jaltatia.pogodex.scan.pokedex

import android.graphics.Bitmap

/** Une case retenue pour la fiche : meilleure observation, y0/y1 dans le repère du document, vignette. */
class TileRec(var obs: TileObs, val y0: Int, val y1: Int, var thumb: Bitmap)
