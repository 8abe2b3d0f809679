package pro.jaltatia.pogodex.overlay

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import java.time.ZoneId
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pro.jaltatia.pogodex.sync.ApiClient
import pro.jaltatia.pogodex.sync.Settings

/**
 * Horloges de la bulle : **jusqu'à [MAX] villes, au choix** parmi [choices].
 * **Par défaut** : Mexique, Taipei, New York. Le choix de la personne (menu réglages) prime ;
 * sans choix, c'est la liste de `bubble-settings.clocks` côté site (fetch best-effort), sinon
 * le défaut.
 */
object ClockCities {

    private const val MAX = 3
    private const val PREFS = "clockCities"
    private const val TAG = "PogodexClocks"

    /** Villes affichées quand ni la personne ni le site n'en fournissent. */
    private val DEFAULT = listOf(
        "Mexico" to "America/Mexico_City",
        "Taipei" to "Asia/Taipei",
        "New York" to "America/New_York",
    )

    /**
     * A single thread runs refreshes one at a time, in the order they were submitted, so their
     * cache writes never interleave.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Les 15 zones proposées au choix, d'ouest en est. Libellés en place — pas de localisation
     * utilisateur.
     */
    private val CATALOG = listOf(
        "Honolulu" to "Pacific/Honolulu",
        "Los Angeles" to "America/Los_Angeles",
        "Mexico" to "America/Mexico_City",
        "Chicago" to "America/Chicago",
        "New York" to "America/New_York",
        "São Paulo" to "America/Sao_Paulo",
        "Londres" to "Europe/London",
        "Paris" to "Europe/Paris",
        "Dubaï" to "Asia/Dubai",
        "Singapour" to "Asia/Singapore",
        "Hong Kong" to "Asia/Hong_Kong",
        "Taipei" to "Asia/Taipei",
        "Séoul" to "Asia/Seoul",
        "Tokyo" to "Asia/Tokyo",
        "Sydney" to "Australia/Sydney",
    )

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Villes effectivement affichées : les noms choisis présents dans [choices], sinon la
     * sélection du site ([siteCities]).
     */
    fun get(c: Context): List<Pair<String, ZoneId>> {
        val catalog = choices(c).toMap()
        // Saved names no longer offered (for example a site city since removed) are dropped here.
        // If none remain, the site selection is shown instead.
        val custom = chosenNames(c).mapNotNull { name -> catalog[name]?.let { name to it } }
        if (custom.isNotEmpty()) return custom
        return siteCities(c)
    }

    /** La sélection du site (cache persisté / défaut) en ZoneId — fallback de [get]. */
    private fun siteCities(c: Context): List<Pair<String, ZoneId>> {
        // parse() keeps at most MAX cities. A cache that fails to parse, or has no valid city,
        // falls back to DEFAULT.
        val parsed = prefs(c).getString("clocks", null)?.let { parse(it) }.orEmpty()
        // A default zone this device does not know is skipped rather than throwing.
        return parsed.ifEmpty { DEFAULT.mapNotNull { (name, zone) -> zoneOf(zone)?.let { name to it } } }
    }

    /**
     * Villes proposées au choix (menu réglages). Le catalogue 15 est toujours proposé ; les
     * villes du site absentes du catalogue viennent s'y ajouter.
     */
    fun choices(c: Context): List<Pair<String, ZoneId>> {
        val region = CATALOG.mapNotNull { (name, zone) -> zoneOf(zone)?.let { name to it } }
        val regionCities = region.map { it.first }.toSet()
        // A site city that has the same name as a catalog entry is dropped, even with a different
        // zone, so the catalog entry wins.
        val fromSite = siteCities(c).filter { it.first !in regionCities }
        return region + fromSite
    }

    /**
     * Noms choisis par la personne (brut : filtrés sur [choices] seulement à l'affichage,
     * [setChosen] cappe à l'écriture). Liste vide si rien n'est enregistré ou si le JSON est invalide.
     */
    private fun chosenNames(c: Context): List<String> = runCatching {
        // This return leaves chosenNames directly with an empty list, not just the runCatching
        // block.
        val json = prefs(c).getString("chosen", null) ?: return emptyList()
        val array = JSONArray(json)
        (0 until array.length()).map { array.optString(it) }.filter { it.isNotEmpty() }
    }.getOrElse { emptyList() }

    /**
     * État du sélecteur pour l'UI de réglages : le cap de sélection, la liste des choix
     * (catalogue + ville(s) du site absentes du catalogue), les villes actuellement affichées et
     * si la personne a fait un choix.
     */
    @Throws(JSONException::class)
    fun toJson(c: Context): JSONObject {
        val array = JSONArray()
        for ((name, zone) in choices(c)) {
            array.put(JSONObject().put("city", name).put("zone", zone.id))
        }
        // Sélection effective, comme le rendu de [get].
        val selected = get(c).map { it.first }
        // This is true whenever any name is saved, even if none currently resolves and "selected"
        // shows the site list.
        val custom = chosenNames(c).isNotEmpty()
        return JSONObject()
            .put("max", MAX)
            .put("choices", array)
            .put("selected", JSONArray(selected))
            .put("custom", custom)
    }

    /**
     * Choix depuis l'UI réglages : JSON array des noms. Filtré (noms de [choices] uniquement),
     * sans doublon, cappé à [MAX]. Vide ⇒ suppression du réglage (retour à la sélection du site).
     */
    fun setChosen(c: Context, json: String) {
        val allowed = choices(c).map { it.first }.toSet()
        val names = runCatching {
            val array = JSONArray(json)
            (0 until array.length()).map { array.optString(it) }
        }.getOrNull().orEmpty().filter { it in allowed }.distinct().take(MAX)
        prefs(c).edit().apply {
            // Removing the key, rather than storing "[]", lets get() fall back to the site
            // selection.
            if (names.isEmpty()) remove("chosen") else putString("chosen", JSONArray(names).toString())
        }.apply()
    }

    /**
     * Rafraîchit le cache depuis `bubble-settings` (best-effort, thread de fond). Échec journalisé
     * seulement : le cache / le défaut suffisent à afficher.
     */
    fun refresh(c: Context) {
        // The application context is captured so the background task does not hold the caller's
        // context.
        val app = c.applicationContext
        worker.execute {
            runCatching {
                val url = Settings(app).apiBase + "/api/v1/bubble-settings"
                val request = Request.Builder().url(url).header("Accept", "application/json").build()
                ApiClient.http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    // A missing body is read as "{}", which has no "clocks" array, so the cache
                    // stays untouched.
                    val body = response.body?.string() ?: "{}"
                    val clocks = JSONObject(body).optJSONArray("clocks") ?: return@use
                    // The cache is overwritten only when at least one city is valid. An empty or
                    // fully invalid list keeps the previous cache. The raw array is stored and
                    // parsed again on each read.
                    if (parse(clocks.toString()).isNotEmpty()) {
                        prefs(app).edit().putString("clocks", clocks.toString()).apply()
                    }
                }
            }.onFailure { Log.w(TAG, "Horloges non récupérées : ${it.message}") }
        }
    }

    // ----- logique pure ----------------------------------------------------------

    /** [{city, zone}] → villes valides (zone `IANA` connue), au plus [MAX]. */
    private fun parse(json: String): List<Pair<String, ZoneId>> = runCatching {
        val array = JSONArray(json)
        (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            val city = obj.optString("city").trim()
            // Entries with an unknown zone or a blank city are skipped before take(MAX), so they
            // never use up one of the MAX slots.
            val zone = zoneOf(obj.optString("zone")) ?: return@mapNotNull null
            if (city.isEmpty()) null else city to zone
        }.take(MAX)
    }.getOrElse { emptyList() }

    /** Résolution sûre d'un identifiant de zone (null si inconnu sur cet appareil). */
    private fun zoneOf(id: String): ZoneId? = runCatching { ZoneId.of(id) }.getOrNull()
}
