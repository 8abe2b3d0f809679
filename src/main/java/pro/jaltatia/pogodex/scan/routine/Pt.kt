package pro.jaltatia.pogodex.scan.routine

/** Un point du tracé de doigt : position en pixels d'écran, t en ms depuis le début du geste. */
data class Pt(val x: Float, val y: Float, val t: Long)
