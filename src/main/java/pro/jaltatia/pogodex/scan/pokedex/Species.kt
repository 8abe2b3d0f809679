package pro.jaltatia.pogodex.scan.pokedex

import android.content.Context

/** Espèces lues depuis species.csv (ligne d'en-tête ignorée) : numéro, nom, …,
 *  genre en 4e colonne. Les lignes de moins de 4 champs sont écartées. */
class Species(context: Context) {
    private val rows: Map<Int, List<String>> = context.assets.open("species.csv")
        .bufferedReader().readLines().drop(1)
        .mapNotNull { l ->
            val f = l.split(",")
            if (f.size < 4) null else f[0].toInt() to f
        }.toMap()

    fun name(num: Int) = rows[num]?.get(1) ?: ""
    fun gender(num: Int) = rows[num]?.get(3) ?: "mixte"
    /**
     * Throws NoSuchElementException when the CSV has no data rows. A duplicate number keeps its
     * last row.
     */
    val max get() = rows.keys.max()
}
