package pro.jaltatia.pogodex.coords

import android.location.Location
import android.text.Html
import android.util.Log
import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import pro.jaltatia.pogodex.sync.ApiClient

/**
 * Client de **PokeList** (moonani.com) : spawns à 100 % d'IV, lus via son API
 * JSON ou, à défaut, via la requête `ajax.php` de sa page web.
 */
object MoonaniClient {
    /** Valeur du champ `source` des spawns produits ici. */
    const val SOURCE = "moonani"

    private const val SITE = "https://moonani.com/PokeList"

    /** Durée de vie du cache des spawns. */
    private const val CACHE_MS = 90_000L

    /** Nombre de lignes demandées à `ajax.php`. */
    private const val PAGE = 500

    private val SERVER_TIME = Regex("""Server Time:\s*(\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2})""")
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Au-delà de ce nombre d'espèces, on demande tout le feed. */
    private const val MAX_MONS = 400

    private const val TAG = "PogodexMoonani"

    @Volatile private var cache: Triple<Long, String, List<JSONObject>>? = null

    /**
     * Spawns récents, réduits à [species] si fourni, avec leur distance à [center]
     * si fourni. Passe par l'API, puis par la page web en secours.
     */
    fun spawns(center: Pair<Double, Double>?, species: Collection<Int>? = null): List<JSONObject> {
        // Trop d'espèces (ou aucune) : on demande tout le feed.
        val mons = species
            ?.filter { it > 0 }?.distinct()?.sorted()
            ?.takeIf { it.isNotEmpty() && it.size <= MAX_MONS }
            ?.joinToString(",").orEmpty()
        // A cache hit needs the same species key and an age under 90 s. The key is sorted and
        // deduplicated, so the order or repeats in `species` never cause a miss.
        val hit = cache?.takeIf { System.currentTimeMillis() - it.first < CACHE_MS && it.second == mons }
        val all = hit?.third ?: (try {
            fetchApi(mons)
        } catch (e: Exception) {
            Log.w(TAG, "API PokeList indisponible, page web en secours : ${e.message}")
            fetch()
                // Le recours ramène tout le feed ; on le réduit en local aux
                // espèces demandées.
                .let { rows ->
                    if (mons.isEmpty()) rows
                    else mons.split(",").map(String::toInt).toSet()
                        .let { wanted ->
                            rows.filter {
                                // optInt yields 0 for a missing id, and 0 never matches because
                                // only positive ids reach `mons`.
                                wanted.contains(it.optInt("pokemon_id"))
                            }
                        }
                }
        }).also { cache = Triple(System.currentTimeMillis(), mons, it) }

        return all.map { obs ->
            // Copie de chaque spawn pour ne pas toucher au cache ; la distance
            // est recalculée à chaque appel.
            JSONObject(obs.toString()).also {
                if (center != null) {
                    val r = FloatArray(1)
                    // distanceBetween writes metres into r[0]. For example, 1500 m is stored as
                    // 1.5 km.
                    Location.distanceBetween(center.first, center.second, it.optDouble("lat"), it.optDouble("lng"), r)
                    it.put("distance_km", r[0] / 1000.0)
                }
            }
        }
    }

    /** Spawns 15/15/15 de l'API `api.v2.php`, sans ceux déjà expirés. */
    private fun fetchApi(mons: String): List<JSONObject> {
        // On ne demande que les 15/15/15 ; lat, lng et distance restent à 0,
        // le calcul de distance se faisant ici.
        val url = "$SITE/api.v2.php" +
            "?type=pokemons&mons=$mons" +
            "&levelMin=1&levelMax=50&gender=all&form=all&size=all" +
            "&iv_type=1&ivMin=100&ivMax=100&attackMin=15&attackMax=15" +
            "&defenseMin=15&defenseMax=15&hpMin=15&hpMax=15" +
            "&lat=0&lng=0&distance=0"
        val resp = ApiClient.http.newCall(
            Request.Builder().url(url).header("Accept", "application/json").build()
        ).execute().use {
            // A non-2xx status throws, which sends `spawns` to the web fallback.
            if (!it.isSuccessful) throw IOException("API PokeList : ${it.code}")
            it.body?.string().orEmpty()
        }
        // Non-JSON text or a missing "pokemons" array both end as an IOException and trigger the
        // same fallback.
        val items = runCatching { JSONObject(resp).optJSONArray("pokemons") }
            .getOrNull() ?: throw IOException("Réponse illisible de l'API PokeList")

        val now = System.currentTimeMillis()
        return buildList {
            for (i in 0 until items.length()) {
                val raw = items.optJSONObject(i) ?: continue
                runCatching { convertApi(raw) }
                    .onFailure { Log.w(TAG, "spawn ignoré : $raw", it) }
                    .getOrNull()?.let(::add)
            }
        }.filter { it.optLong("despawn_ms") > now }
    }

    /**
     * Returns null without logging when the id, coordinates or end time are unusable, so the row
     * is silently skipped.
     */
    private fun convertApi(raw: JSONObject): JSONObject? {
        val id = raw.optInt("number").takeIf { it > 0 } ?: return null
        // optDouble renvoie NaN quand la clé manque ou n'est pas un nombre.
        val lat = raw.optDouble("latitude").takeIf { !it.isNaN() } ?: return null
        val lng = raw.optDouble("longitude").takeIf { !it.isNaN() } ?: return null
        val endSeconds = raw.optLong("endTime").takeIf { it > 0L } ?: return null
        val despawn = Instant.ofEpochSecond(endSeconds)
        // The -1 default keeps a real stat of 0, since 0 is a valid IV value.
        val atk = raw.optInt("attack", -1).takeIf { it >= 0 }
        val def = raw.optInt("defense", -1).takeIf { it >= 0 }
        val hp = raw.optInt("hp", -1).takeIf { it >= 0 }
        val pct = raw.optDouble("iv").takeIf { !it.isNaN() }

        return JSONObject()
            .put("source", SOURCE)
            .put("pokemon_id", id)
            .put("pokemon_name", raw.nonBlank("name")?.substringBefore('(')?.trim() ?: JSONObject.NULL)
            .put("form", raw.nonBlank("form")?.uppercase() ?: JSONObject.NULL)
            .put("gender", when (raw.optInt("gender")) {
                1 -> "Male"
                2 -> "Female"
                else -> JSONObject.NULL
            })
            .put("shiny", false)
            .put("iv_percent", pct ?: JSONObject.NULL)
            .put("raw_iv", if (atk != null && def != null && hp != null) "$atk/$def/$hp" else JSONObject.NULL)
            .put("cp", raw.optInt("cp", -1).takeIf { it >= 0 } ?: JSONObject.NULL)
            .put("level", raw.optDouble("level").takeIf { !it.isNaN() } ?: JSONObject.NULL)
            .put("size", raw.nonBlank("size") ?: JSONObject.NULL)
            .put("location", raw.nonBlank("country")?.uppercase() ?: JSONObject.NULL)
            .put("despawn_at", despawn.toString())
            .put("despawn_ms", despawn.toEpochMilli())
            .put("lat", lat).put("lng", lng)
            .put("coords", "$lat,$lng")
    }

    /**
     * The isNull check stops a JSON null from passing as the text "null" returned by optString.
     */
    private fun JSONObject.nonBlank(key: String): String? =
        optString(key).takeIf { !isNull(key) && it.isNotEmpty() }

    private fun fetch(): List<JSONObject> {
        // End times from ajax.php are the server's local wall-clock times, so they need this
        // offset to become instants.
        val offset = ZoneOffset.ofTotalSeconds(serverOffset())
        // Rejoue la requête DataTables du site : tri décroissant sur la
        // colonne 4 (niveau), IV à 100.
        val body = FormBody.Builder()
            .add("draw", "1").add("start", "0").add("length", "$PAGE")
            .add("order[0][column]", "4").add("order[0][dir]", "desc").add("columns[4][data]", "Level")
            .add("iv", "100").add("pvp", "0")
            .build()
        val resp = get(
            Request.Builder()
                .url("$SITE/ajax.php?page=pokemon&action=load")
                .post(body)
        )
        val rows = runCatching { JSONObject(resp).optJSONArray("data") }
            .getOrNull() ?: throw IOException("Réponse illisible de moonani.com")

        val now = System.currentTimeMillis()
        return buildList {
            for (i in 0 until rows.length()) {
                val raw = rows.optJSONObject(i) ?: continue
                // Un seul spawn qui refuse de se convertir ne doit pas effacer les
                // autres.
                runCatching { convert(raw, offset) }
                    .onFailure { Log.w(TAG, "ligne ignorée : $raw", it) }
                    .getOrNull()?.let(::add)
            }
        }.filter { it.optLong("despawn_ms") > now }
    }

    private fun convert(raw: JSONObject, offset: ZoneOffset): JSONObject? {
        val id = text(raw.optString("Number")).toIntOrNull() ?: return null
        if (id <= 0) return null

        val coords = text(raw.optString("Coords")).split(",")
            .mapNotNull { it.trim().toDoubleOrNull() }
        // Exactly two numbers are required, as in "48.85, 2.35". Any other shape skips the row.
        if (coords.size != 2) return null
        val lat = coords[0]; val lng = coords[1]

        val nameCell = text(raw.optString("Name"))
        val gender = when {
            nameCell.contains('\u2642') -> "Male"
            nameCell.contains('\u2640') -> "Female"
            else -> null
        }
        // Garde le premier mot du nom, sans ce qui suit « ( » ni les symboles
        // de sexe.
        val pokemonName = nameCell.substringBefore('(').replace("[\u2642\u2640]".toRegex(), "").trim()
            .split(' ').firstOrNull().orEmpty()

        val attack = text(raw.optString("Attack")).toIntOrNull()
        val defense = text(raw.optString("Defense")).toIntOrNull()
        val hp = text(raw.optString("HP")).toIntOrNull()
        val iv = text(raw.optString("IV")).removeSuffix("%").trim().toDoubleOrNull()
            ?: if (attack != null && defense != null && hp != null) (attack + defense + hp) * 100.0 / 45 else null

        // A malformed end time throws here. The caller catches it, logs the row and skips it.
        val end = LocalDateTime.parse(text(raw.optString("End Time")), TIME).toInstant(offset)
        val country = text(raw.optString("Country")).uppercase()

        return JSONObject()
            .put("source", SOURCE)
            .put("pokemon_id", id)
            .put("pokemon_name", pokemonName)
            .put("form", text(raw.optString("Form")).uppercase().ifEmpty { null } ?: JSONObject.NULL)
            .put("gender", gender ?: JSONObject.NULL)
            .put("shiny", false)
            .put("iv_percent", iv ?: JSONObject.NULL)
            .put("raw_iv", if (attack != null && defense != null && hp != null) "$attack/$defense/$hp" else JSONObject.NULL)
            .put("cp", text(raw.optString("CP")).toIntOrNull() ?: JSONObject.NULL)
            .put("level", text(raw.optString("Level")).toDoubleOrNull() ?: JSONObject.NULL)
            .put("location", country.ifEmpty { null } ?: JSONObject.NULL)
            .put("despawn_at", end.toString())
            .put("despawn_ms", end.toEpochMilli())
            .put("lat", lat).put("lng", lng)
            .put("coords", "$lat,$lng")
    }

    /**
     * Décalage horaire du serveur, en secondes, déduit de l'heure qu'affiche sa
     * page d'accueil ; gardé 12 h en cache.
     */
    private fun serverOffset(): Int {
        // 43_200_000 ms equals 12 h.
        offset?.let { (at, secs) -> if (System.currentTimeMillis() - at < 43_200_000L) return secs }
        val secs = runCatching {
            val html = get(Request.Builder().url("$SITE/index.php").get())
            // If the text is missing, `!!` throws, and the failure falls through to the default
            // below.
            val clock = SERVER_TIME.find(html)!!.groupValues[1]
            // The server's wall-clock time is read as if it were UTC. Subtracting the device's UTC
            // epoch then yields the offset. For example, if the server shows 19:00:00 when UTC is
            // 12:00:05, delta is 25 205 s, which is 28.005 quarters, so the offset is 28 × 900 =
            // 25 200 s (+7 h).
            val server = LocalDateTime.parse(clock, TIME).toEpochSecond(ZoneOffset.UTC)
            val delta = server - System.currentTimeMillis() / 1000
            // Arrondi au quart d'heure, borné à ±14 h.
            val rounded = (delta / 900.0).roundToInt() * 900
            // 50 400 s is 14 h, which stays within ZoneOffset's ±18 h range, so ofTotalSeconds
            // accepts it.
            rounded.coerceIn(-50_400, 50_400)
        }.onFailure { Log.w(TAG, "heure du serveur illisible : ${it.message}") }
            // À défaut, +7 h.
            .getOrDefault(7 * 3600)
        // The default offset is also cached, so a failed read is not retried for 12 h.
        offset = System.currentTimeMillis() to secs
        return secs
    }

    @Volatile private var offset: Pair<Long, Int>? = null

    private fun get(req: Request.Builder): String {
        val resp = ApiClient.http.newCall(
            req
                .header("Accept", "application/json, text/html")
                .header("Referer", "$SITE/index.php")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
        ).execute()
        // `use` closes the response even when the status check throws.
        return resp.use {
            if (!it.isSuccessful) throw IOException("moonani.com a répondu ${it.code}")
            it.body?.string().orEmpty()
        }
    }

    /**
     * Cells arrive as HTML. Non-breaking spaces become plain spaces, and the object-replacement
     * character left by embedded images is removed.
     */
    private fun text(html: String): String =
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
            .replace('\u00A0', ' ').replace("\uFFFC", "").trim()
}
