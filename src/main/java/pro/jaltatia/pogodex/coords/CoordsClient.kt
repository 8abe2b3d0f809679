package pro.jaltatia.pogodex.coords

import java.io.IOException
import java.net.URLEncoder
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import pro.jaltatia.pogodex.sync.ApiClient

/**
 * Client de l'API **pogocoordinates.com**.
 *
 * Chaque appel s'authentifie avec le jeton *Bearer* de l'utilisatrice.
 * [call] renvoie le corps JSON ; [fetch] le texte brut.
 *
 * Recherche : [search] (POST [BASE_URL]/search). 1000 km autour du centre
 * quand il est fourni. Le corps mélange filtres et paramètres de contexte
 * (nulls requis) ; ses valeurs par défaut sont fixes ([searchBody]).
 */
object CoordsClient {

    /** Origine de l'API. */
    private const val BASE_URL = "https://coordinates-api.pokemongopro.com"
    /** Valeur du champ `source` ajouté à chaque résultat de recherche. */
    const val SOURCE = "pogocoordinates"

    private val JSON = "application/json".toMediaType()

    /** Durée de validité du catalogue des formes en cache (12 h). */
    private const val CATALOG_TTL_MS = 12 * 3_600_000L
    /** Catalogue des formes connu de pogocoordinates + son âge (cache RAM). */
    @Volatile private var catalog: Pair<Long, List<CatalogForm>>? = null

    /** Durée de validité du catalogue des quêtes en cache (1 h). */
    private const val QUEST_CATALOG_TTL_MS = 60 * 60_000L
    @Volatile private var questCatalog: Pair<Long, JSONObject>? = null

    /**
     * Tranches de niveau interrogées séparément quand la première page de
     * recherche atteint le plafond du serveur.
     */
    private val LEVEL_RANGES = listOf(1 to 19, 20 to 50)

    /** Types de récompense de quête reconnus. */
    val QUEST_REWARD_TYPES = listOf("Pokemon", "Item", "Stardust", "Mega Energy", "PokéCoin")
    /**
     * Clés des listes multi-sélection d'un corps de recherche de quêtes —
     * absentes de la spec ⇒ `[]`.
     */
    val QUEST_LISTS = listOf(
        "reward_pokemon_ids", "reward_item_ids", "reward_mega_pokemon_ids",
        "reward_stardust_amounts", "reward_pokecoin_amounts", "quest_titles",
    )

    /**
     * Recherche d'apparitions. [shinyOnly] restreint aux shiny, [iv100] ajoute
     * le filtre 100 % IV. Sans [center], tri **DSP** ; avec, `DISTANCE`.
     * [pokemonIds] (dex nus) n'est envoyé que si [speciesForms] (couples
     * *(dex, forme)*) est vide. [gender] restreint au genre ; `null` = tous.
     */
    fun search(
        token: String,
        shinyOnly: Boolean,
        iv100: Boolean,
        center: Pair<Double, Double>? = null,
        pokemonIds: List<Int> = emptyList(),
        speciesForms: List<Pair<Int, Int>> = emptyList(),
        gender: String? = null,
    ): List<JSONObject> {
        // Page de contexte, sans borne de niveau : son `cap` sert au repli.
        val (firstResults, cap) = searchPage(
            token,
            searchBody(shinyOnly, iv100, center, pokemonIds, speciesForms, gender),
        )
        // cap atteint ⇒ page peut-être tronquée. Repli : une page par tranche
        // de niveau disjointe (1-19 / 20-50), fusionnées.
        if (firstResults.size < cap) return firstResults
        // Each range page is still limited by its own cap, so a range that fills it stays
        // truncated. The ranges 1-19 and 20-50 do not overlap, and the pages are appended in that
        // order.
        val merged = buildList {
            LEVEL_RANGES.forEach { (lo, hi) ->
                addAll(searchPage(token, searchBody(shinyOnly, iv100, center, pokemonIds, speciesForms, gender)
                    .put("level_min", lo).put("level_max", hi)).first)
            }
        }
        // Fusionné : retrier par distance (les pages arrivent en ordre d'appel).
        return if (center == null) merged
        else merged.sortedBy { r ->
            listOf("distance_km", "distance")
                .firstNotNullOfOrNull { key -> r.optDouble(key).takeIf { d -> !d.isNaN() } } ?: Double.MAX_VALUE
        }
    }

    /** Une page de recherche brute → (résultats, plafond serveur effectif). */
    private fun searchPage(token: String, body: JSONObject): Pair<List<JSONObject>, Int> {
        val obj = call(token, Request.Builder().url("$BASE_URL/search")
            .post(body.toString().toRequestBody(JSON)))
        // A missing, zero or negative cap falls back to 10. For example, "cap": 0 gives 10, so ten
        // results on the first page trigger the level-range fallback.
        val cap = obj.optInt("cap", 10).takeIf { it > 0 } ?: 10
        val arr = obj.optJSONArray("results") ?: return emptyList<JSONObject>() to cap
        // put adds source to the parsed object and returns it. Non-object entries are dropped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.put("source", SOURCE) } to cap
    }

    /** Catalogue des formes pogocoordinates (mis en cache s'il n'est pas vide). */
    fun catalog(token: String): List<CatalogForm> {
        // The cache is valid for 12 h (43,200,000 ms). Concurrent callers with an expired cache
        // may each fetch, and the last write wins.
        catalog?.let { (at, items) -> if (System.currentTimeMillis() - at < CATALOG_TTL_MS) return items }
        val body = fetch(token, Request.Builder().url("$BASE_URL/pokemon/catalog?costumes=true").get())
        // A body that is not a JSON array raises a 502 and leaves the cache untouched.
        val arr = runCatching { JSONArray(body) }.getOrNull()
            ?: throw CoordsException("Catalogue des formes illisible (pogocoordinates.com).", 502)
        // Entries with a missing or non-positive pokemon_id or form_id are dropped, since optInt
        // defaults to 0.
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optInt("pokemon_id") > 0 && it.optInt("form_id", 0) > 0 }
            .map { f ->
                CatalogForm(
                    dex = f.optInt("pokemon_id"),
                    formId = f.optInt("form_id"),
                    costume = f.optBoolean("costume"),
                    costumeId = f.optInt("costume_id", 0),
                    // Nom du costume, sinon suffixe de forme, sinon vide.
                    label = f.catalogText("costume_name") ?: f.catalogText("form_suffix").orEmpty(),
                    live = f.optBoolean("live"),
                )
            }
        // An empty list is not cached, so the next call fetches again.
        if (list.isNotEmpty()) catalog = System.currentTimeMillis() to list
        return list
    }

    /** Texte non vide de [key], ou `null` si la clé est absente, nulle ou vide. */
    private fun JSONObject.catalogText(key: String): String? =
        optString(key).takeIf { !isNull(key) && it.isNotEmpty() }

    /** Couples (dex, forme) distincts des formes costumées du catalogue. */
    fun costumeForms(token: String): List<Pair<Int, Int>> =
        catalog(token).filter { it.costume }.map { it.dex to it.formId }.distinct()

    /**
     * Recherche de quêtes : `POST /quests/search` (tous les champs envoyés,
     * nulls compris). [spec] porte le `reward_type` et les listes utiles, les
     * autres restent vides.
     */
    fun questSearch(token: String, spec: JSONObject, center: Pair<Double, Double>? = null, radiusKm: Int = 0): List<JSONObject> {
        // A spec without reward_type searches Pokémon rewards.
        val body = JSONObject().put("reward_type", spec.optString("reward_type", "Pokemon"))
        // Every list key is always sent; absent ones become [].
        QUEST_LISTS.forEach { body.put(it, spec.optJSONArray(it) ?: JSONArray()) }
        // radius_km is only sent with a center. The radiusKm default of 0 is sent as is.
        body.put("center_lat", center?.first ?: JSONObject.NULL)
            .put("center_lng", center?.second ?: JSONObject.NULL)
            .put("radius_km", if (center != null) radiusKm else JSONObject.NULL)
        val arr = call(token, Request.Builder().url("$BASE_URL/quests/search")
            .post(body.toString().toRequestBody(JSON))).optJSONArray("results")
            ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /** Options de recherche de quêtes exposées par pogocoordinates (mises en cache). */
    fun questCatalog(token: String): JSONObject {
        // The quest cache is valid for 1 h (3,600,000 ms).
        questCatalog?.let { (at, body) -> if (System.currentTimeMillis() - at < QUEST_CATALOG_TTL_MS) return body }
        val body = call(token, Request.Builder().url("$BASE_URL/quests/catalog-pairs").get())
        // Une réponse sans `reward_types` n'est pas le catalogue
        // → on remonte un échec propre et on ne met rien en cache.
        if (!body.has("reward_types")) {
            throw CoordsException("Options des quêtes illisibles (pogocoordinates.com).", 502)
        }
        // Only a response with reward_types reaches the cache.
        questCatalog = System.currentTimeMillis() to body
        return body
    }

    /**
     * Code de révélation → "lat,lng" : GET [BASE_URL]/reveal/<code>. La
     * réponse doit porter `lat` et `lng`.
     */
    fun reveal(token: String, revealCode: String): String {
        // The code is form-encoded, so a slash cannot add a path segment, and spaces become "+".
        val obj = call(token, Request.Builder().url("$BASE_URL/reveal/${URLEncoder.encode(revealCode, "UTF-8")}").get())
        if (!obj.has("lat") || !obj.has("lng"))
            throw CoordsException("Coordonnées absentes de la réponse de pogocoordinates.com.", 502)
        // getDouble accepts numbers or numeric strings and throws a JSONException otherwise.
        return "${obj.getDouble("lat")},${obj.getDouble("lng")}"
    }

    /** Vérifie le jeton avec l'appel le plus léger : `GET /users/me`. */
    fun checkToken(token: String) {
        // The response body is ignored; success means no exception was raised.
        call(token, Request.Builder().url("$BASE_URL/users/me").get())
    }

    /**
     * Corps de recherche **complet** : tous les champs sont envoyés, nuls
     * compris. Shiny selon [shinyOnly], 100 % IV minimum si [iv100] ; listes
     * vides, pas de boost ; tri DSP sans centre, DISTANCE avec.
     */
    private fun searchBody(shinyOnly: Boolean, iv100: Boolean, center: Pair<Double, Double>?, pokemonIds: List<Int>, speciesForms: List<Pair<Int, Int>>, gender: String?): JSONObject =
        JSONObject()
            .put("shiny_only", shinyOnly).put("shiny_account", JSONObject.NULL)
            .put("background_only", false)
            .put("pvp_mode", false).put("pvp_league", "great").put("pvp_top_rank", JSONObject.NULL)
            .put("pvp_min_cp", JSONObject.NULL).put("pvp_include_pre_evolutions", true)
            .put("pokemon_ids", JSONArray(if (speciesForms.isNotEmpty()) emptyList<Int>() else pokemonIds))
            .put("species_forms", JSONArray(speciesForms.map { JSONObject().put("pokemon_id", it.first).put("form_id", it.second) }))
            .put("forms", JSONArray()).put("blacklist_forms", JSONArray())
            .put("blacklist_pokemon_ids", JSONArray()).put("blacklist_species_forms", JSONArray())
            .put("boosted", JSONObject.NULL).put("weather_id", JSONObject.NULL)
            .put("center_lat", center?.first ?: JSONObject.NULL)
            .put("center_lng", center?.second ?: JSONObject.NULL)
            .put("radius_km", if (center != null) 1000 else JSONObject.NULL)
            .put("location", JSONObject.NULL)
            .put("cp_min", JSONObject.NULL).put("cp_max", JSONObject.NULL)
            .put("level_min", JSONObject.NULL).put("level_max", JSONObject.NULL)
            .put("iv_mode", "percent")
            .put("iv_percent_min", if (iv100) 100 else JSONObject.NULL)
            .put("iv_percent_max", JSONObject.NULL)
            .put("raw_iv_atk", JSONObject.NULL).put("raw_iv_def", JSONObject.NULL)
            .put("raw_iv_sta", JSONObject.NULL)
            // `gender` null ⇒ tous les genres.
            .put("gender", gender ?: JSONObject.NULL)
            .put("sizes", JSONArray()).put("min_ttl", JSONObject.NULL)
            .put("sort", if (center != null) "DISTANCE" else "DSP")

    /**
     * Exécute la requête (jeton + en-têtes d'identité du site) et renvoie le
     * corps brut. Lève un [CoordsException] lisible : détail serveur si l'API en
     * donne un, sinon statut ; messages dédiés au jeton refusé (401), au trop
     * de requêtes (429) et au serveur injoignable.
     */
    private fun fetch(token: String, builder: Request.Builder): String {
        // header() replaces any header of the same name already set on the builder.
        val request = builder
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("Origin", "https://pogocoordinates.com")
            .header("Referer", "https://pogocoordinates.com/")
            .build()
        // Toute IOException (appel, lecture du corps ou fermeture) = injoignable.
        val (code, text, retryAfter) = try {
            // use closes the response after the body has been read into a string.
            ApiClient.http.newCall(request).execute().use { r ->
                Triple(r.code, r.body?.string().orEmpty(), retryAfterSeconds(r.header("Retry-After")))
            }
        } catch (e: IOException) {
            // Status 0 marks a failure with no HTTP response.
            throw CoordsException("pogocoordinates.com injoignable : ${e.message}", 0)
        }
        // A non-JSON error body becomes an empty object, so the message falls back to the status
        // code alone.
        val json = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
        // detail may be an object carrying message or error, or a plain string.
        val detail = (json.opt("detail") as? JSONObject)?.let { d ->
            d.optString("message").ifEmpty { d.optString("error") }
        } ?: (json.opt("detail") as? String)
        val msg = detail.takeUnless { it.isNullOrEmpty() }
            ?: listOf("error", "message").mapNotNull { json.optString(it).ifEmpty { null } }.firstOrNull()
        when {
            code == 401 -> throw CoordsException(
                "Jeton refusé (${msg ?: "401"}) : reconnectez-vous à pogocoordinates.com " +
                    "depuis Pogodex (Dresseur › pogocoordinates).", code)
            code == 429 -> {
                // The wait comes from detail.retry_after first, then the Retry-After header, then
                // 60 s. Zero or negative values are skipped at each step.
                val wait = (json.opt("detail") as? JSONObject)?.optInt("retry_after", 0)?.takeIf { it > 0 }
                    ?: retryAfter?.takeIf { it > 0 } ?: 60
                throw CoordsException(
                    "Trop de requêtes vers pogocoordinates.com : nouvel essai dans $wait s.",
                    code, wait)
            }
            // Any code below 400, including 3xx, returns the body as success.
            code >= 400 -> throw CoordsException(
                "pogocoordinates.com a répondu $code${msg?.let { " : $it" } ?: "."}", code)
            else -> return text
        }
    }

    private fun call(token: String, builder: Request.Builder): JSONObject {
        val text = fetch(token, builder)
        // An empty or non-object body, such as an array, gives an empty object. Callers then see
        // every key as absent rather than getting an exception.
        return runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
    }

    /**
     * `Retry-After` côté serveur (secondes entières ou date HTTP) → secondes
     * restantes.
     */
    private fun retryAfterSeconds(raw: String?): Int? {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return null
        // The integer form returns as is, for example "120" gives 120.
        v.toIntOrNull()?.let { return it }
        return runCatching {
            // An HTTP date becomes the seconds remaining, rounded up. With 1500 ms left, (1500 +
            // 999) / 1000 = 2. A past date gives zero or less, which the 429 branch ignores.
            val at = ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli()
            ((at - System.currentTimeMillis() + 999) / 1000).toInt()
        }.getOrNull()
    }

    /**
     * status is the HTTP code, or 0 when the server was unreachable. retryAfter is only set for
     * 429.
     */
    class CoordsException(message: String, val status: Int, val retryAfter: Int? = null) : IOException(message)

    /** Une forme du catalogue pogocoordinates : id, statut costume, libellé. */
    class CatalogForm(
        val dex: Int,
        val formId: Int,
        val costume: Boolean,
        val costumeId: Int,
        val label: String,
        val live: Boolean,
    )
}
