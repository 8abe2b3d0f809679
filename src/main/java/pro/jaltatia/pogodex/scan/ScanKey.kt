package pro.jaltatia.pogodex.scan

import java.util.Locale

import org.json.JSONObject

/**
 * Clé d'identité d'un pokémon scanné : sert à fusionner les lectures
 * d'un même pokémon, avec ou sans genre connu.
 */
object ScanKey {

    /** Clé canonique : numéro + genre (vide si absent) + poids/taille à 2
     *  décimales. null si identité impossible. */
    fun of(dex: Int?, genre: String?, poids: Double?, taille: Double?): String? {
        // Zero or negative measures count as unknown, so such a row gets no key and is never
        // merged.
        if (dex == null || dex <= 0 || poids == null || taille == null
            || poids <= 0.0 || taille <= 0.0) return null
        // Locale.ROOT keeps a dot as decimal separator. Rounding to 2 decimals turns 6.904 kg into
        // "6.90", so small reading noise still gives the same key.
        return String.format(Locale.ROOT, "%d|%s|%.2f|%.2f",
            dex, normGenre(genre), poids, taille)
    }

    fun ofRow(o: JSONObject): String? {
        val dex = o.optInt("dex").takeIf { it > 0 }
        return of(dex, if (o.isNull("genre")) null else o.optString("genre"),
            dbl(o, "poids_kg"), dbl(o, "taille_m"))
    }

    /** La clé porte-t-elle un genre connu ? */
    fun hasGenre(key: String): Boolean =
        key.split("|").let { it.size == 4 && it[1].isNotEmpty() }

    /** Pour une clé SANS genre : les deux clés avec genre possibles.
     *  Pour une clé avec genre : la même clé sans genre. */
    fun alternatives(key: String): List<String> {
        val p = key.split("|")
        if (p.size != 4) return emptyList()
        // A key without genre could match either genre. The caller merges only when exactly one of
        // the two exists.
        val genres = if (p[1].isEmpty()) listOf("male", "femelle") else listOf("")
        return genres.map { g ->
            listOf(p[0], g, p[2], p[3]).joinToString("|")
        }
    }

    /**
     * Any value other than "male" or "femelle" counts as unknown and leaves the second field
     * empty.
     */
    private fun normGenre(g: String?): String =
        g.takeIf { it == "male" || it == "femelle" } ?: ""

    private fun dbl(o: JSONObject, k: String): Double? =
        if (!o.has(k) || o.isNull(k)) null
        else o.optDouble(k).takeIf { !it.isNaN() }
}
