package pro.jaltatia.pogodex.scan

/**
 * Critères de couleur des marques de la grille ; chaque masque a son modèle
 * assets/templates/<nom en minuscules>.png.
 */
enum class ColorMask {
    /** Fond doré du chanceux. */
    CHANCEUX { override fun test(r: Int, g: Int, b: Int) = r > 200 && g > 150 && b < 120 && r - b > 110 },
    /** Flammes violettes de l'obscur. */
    OBSCUR { override fun test(r: Int, g: Int, b: Int) = r > 90 && b > 120 && r - g > 40 && b - g > 50 },
    /** Halo bleu clair du purifié. */
    PURIFIE { override fun test(r: Int, g: Int, b: Int) = b > 200 && g > 170 && b - r > 40 };

    abstract fun test(r: Int, g: Int, b: Int): Boolean
}
