package pro.jaltatia.pogodex.scan

/** Valeurs lues dans la zone de texte basse de la grille. */
class Label(
    var ivPct: Int? = null,
    var ivs: List<Int>? = null,
    var niveau: Double? = null,
)
