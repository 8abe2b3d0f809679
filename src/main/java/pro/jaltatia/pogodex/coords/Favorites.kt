package pro.jaltatia.pogodex.coords

import android.content.Context

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import pro.jaltatia.pogodex.gyms.distanceKm

/**
 * Points de coordonnées enregistrés par le joueur : **concours** et **hotspots**. Stockage local
 * (SharedPreferences), et synchronisation avec le compte Pogodex via [FavoritesAccount] au format
 * d'échange `{"favorites": [...]}`.
 *
 * Champ `at` (ms epoch) = date d'ajout (`id` garde la même valeur).
 */
object Favorites {

    private const val PREFS = "favorites"

    /** Coordonnées « lat,lng » (6 décimales). */
    fun format(lat: Double, lng: Double) = String.format(Locale.US, "%.6f,%.6f", lat, lng)

    enum class Category(val id: String, val label: String) {
        CONTEST("contest", "Concours"),
        HOTSPOT("hotspot", "Hotspot");

        companion object {
            fun of(id: String?) = entries.firstOrNull { it.id == id }
        }
    }

    data class Favorite(
        val id: Long,
        val category: Category,
        /** Nom saisi par le joueur. */
        val name: String,
        val lat: Double,
        val lng: Double,
        /** Date d'ajout (ms epoch). */
        val at: Long,
    ) {
        val coords get() = format(lat, lng)

        fun toJson() = JSONObject()
            .put("id", id).put("cat", category.id).put("name", name)
            .put("lat", lat).put("lng", lng).put("at", at)
    }

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // --- Persistance brute (partagée avec FavoritesAccount) ---

    fun all(c: Context): List<Favorite> {
        // Missing or unreadable stored JSON gives an empty list instead of throwing.
        val arr = runCatching { JSONArray(prefs(c).getString("list", null) ?: "[]") }
            .getOrElse { JSONArray() }
        return parse(arr)
    }

    /**
     * Lit un tableau JSON de favoris. Entrées malformées ignorées ; champ `at` manquant → 0.
     */
    fun parse(arr: JSONArray): List<Favorite> = buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries with a missing or unknown category are dropped.
            val category = Category.of(o.optString("cat")) ?: continue
            val fav = Favorite(
                id = o.optLong("id"), category = category, name = o.optString("name"),
                lat = o.optDouble("lat"), lng = o.optDouble("lng"), at = o.optLong("at"),
            )
            // optDouble yields NaN when lat or lng is absent or not numeric, so such entries are
            // skipped. A missing id becomes 0.
            if (!fav.lat.isNaN() && !fav.lng.isNaN()) add(fav)
        }
    }

    fun toJson(list: List<Favorite>) = JSONArray(list.map(Favorite::toJson))

    fun of(c: Context, category: Category) = all(c).filter { it.category == category }

    /** Remplace l'ensemble local sans déclencher de push. */
    fun replace(c: Context, list: List<Favorite>) {
        prefs(c).edit().putString("list", toJson(list).toString()).apply()
    }

    private fun save(c: Context, list: List<Favorite>) {
        // The local write comes first so the push reads the new list through all().
        replace(c, list)
        FavoritesAccount.save(c) // push vers le compte s'il est lié
    }

    // --- CRUD (une saisie manuelle = un push vers le compte si lié) ---

    /** Premier point de la catégorie à moins de 10 m. */
    fun near(c: Context, category: Category, lat: Double, lng: Double): Favorite? =
        all(c).firstOrNull {
            // 0.01 km is 10 m.
            it.category == category && distanceKm(it.lat, it.lng, lat, lng) < 0.01
        }

    /** Nom par défaut « Hotspot N » / « Concours N » : N = max des numéros courants + 1. */
    fun defaultName(c: Context, category: Category): String {
        // Only names made of the label plus an integer count. For example, "Hotspot 3" and
        // "Hotspot 7" give "Hotspot 8", while custom names are ignored.
        val max = of(c, category)
            .mapNotNull { it.name.removePrefix(category.label).trim().toIntOrNull() }
            .maxOrNull() ?: 0
        return "${category.label} ${max + 1}"
    }

    fun add(c: Context, category: Category, name: String, lat: Double, lng: Double): Favorite {
        val now = System.currentTimeMillis()
        // Names are trimmed and capped at 64 characters. An empty or blank name falls back to the
        // next default number.
        val clean = name.trim().take(64) // 64 caractères au plus
        val fav = Favorite(
            now, category, clean.ifEmpty { defaultName(c, category) }, lat, lng, now,
        )
        // The newest entry goes first, matching the descending `at` order that merge produces.
        save(c, listOf(fav) + all(c))
        return fav
    }
}
