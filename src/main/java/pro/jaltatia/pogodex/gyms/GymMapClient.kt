/*
 * Fetches gyms for a list of cell ids from a GraphQL map endpoint and turns them into Gym values.
 * gyms splits the cells into batches and runs fetch for each batch on a small thread pool. It
 * merges the results by gym id in batch order, so a later copy of an id replaces an earlier one
 * but keeps its first position. fetch builds one request body per batch and retries call, which
 * checks the HTTP status and the errors array. parse then walks the nested response into Gym
 * objects, and worker threads report progress through a shared counter.
 */
package pro.jaltatia.pogodex.gyms

import android.util.Log
import java.io.IOException
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import pro.jaltatia.pogodex.sync.ApiClient

/**
 * Récupère les arènes auprès de la carte officielle du jeu (pokemongo.com).
 * Pas de clé ni de compte : on imite les en-têtes du site web.
 *
 * Plusieurs cellules peuvent renvoyer la même arène : on dédoublonne
 * sur l'id d'arène.
 *
 * Les réponses en erreur (errors[]) peuvent porter un 200 : on ne les
 * rejette que si data ne contient pas le résultat attendu.
 */
object GymMapClient {

    /**
     * Because this extends IOException, callers that catch IOException also receive the final
     * failure raised by fetch.
     */
    class GymMapException(message: String) : IOException(message)

    private const val QUERY =
        "query PogodexGyms(" +
        "\$i: RealityChannelMapObjectsByS2CellsInput!" +
        ") { realityChannelMapObjectsByS2Cells(input: \$i) { " +
        "mapObjectsByS2CellsAndTypes { s2CellId mapObjectsByType { type " +
        "mapObjects { id pgoGym { location { latitude longitude } team " +
        "raid { hatchTime endTime } } } } } } }"

    /** Identifiant du canal de carte interrogé. */
    private const val CHANNEL = "da83476a-c4da-4312-a610-a4f2fc2c37f0"

    /**
     * A team code that is absent from this map, or a missing team, gives a null team.
     */
    private val TEAMS = mapOf(
        "MYSTIC" to "blue",
        "VALOR" to "red",
        "INSTINCT" to "yellow",
    )

    private val JSON = "application/json".toMediaType()
    private const val URL = "https://niantic-social-api.nianticlabs.com/graphql"
    /** En-tête X-Client-Info imitant la page web officielle. */
    private const val CLIENT_INFO =
        "{\"Game\":\"CAMPFIRE\",\"Language\":\"fr\"," +
            "\"Platform\":\"web_standalone\",\"CampfireVersion\":\"2026.42.1\"}"
    /**
     * With 40 cells, chunking gives batches of 16, 16 and 8, so three requests.
     */
    private const val BATCH = 16 /* cellules par requête */
    private const val PARALLEL = 4 /* requêtes en vol */
    private const val TRIES = 3
    /** Niveau S2 des cellules demandées. */
    const val LEVEL = 14

    /**
     * Récupère les arènes de ces cellules, par lots en parallèle,
     * dédoublonnées sur l'id d'arène.
     */
    fun gyms(cells: List<Long>, progress: (done: Int, total: Int) -> Unit = { _, _ -> }):
        List<Gym> {
        val batches = cells.chunked(BATCH)
        if (batches.isEmpty()) return emptyList()
        // The pool never has more threads than batches. An empty cell list returns before this
        // line, so a zero-size pool, which newFixedThreadPool rejects, is never requested.
        val pool = Executors.newFixedThreadPool(minOf(PARALLEL, batches.size))
        val done = AtomicInteger(0)
        return try {
            val futures = batches.map { batch ->
                pool.submit(Callable {
                    val got = fetch(batch)
                    // Each batch adds its cell count when it finishes, in any order, and minOf
                    // keeps the value at or below the total. For example, 40 cells report 16, 32,
                    // then 40, or 8 first if the small batch finishes first. The callback runs on
                    // a pool thread, not the caller's.
                    progress(minOf(done.addAndGet(batch.size), cells.size), cells.size)
                    got
                })
            }
            val byId = LinkedHashMap<String, Gym>()
            // Futures are read in submission order, so the merged list follows batch order
            // whichever request finished first.
            for (f in futures) {
                for (gym in try {
                    f.get()
                } catch (e: ExecutionException) {
                    // The worker's own exception is rethrown, and the finally block then cancels
                    // the batches that remain.
                    throw e.cause ?: e
                }) {
                    byId[gym.id] = gym
                }
            }
            byId.values.toList()
        } finally {
            // Runs on success and on failure, and interrupts any batch still running or sleeping
            // between attempts.
            pool.shutdownNow()
        }
    }

    private fun fetch(cells: List<Long>): List<Gym> {
        val sources = JSONArray()
        for (cell in cells) {
            sources.put(
                JSONObject()
                    .put("s2CellId", S2.token(cell))
                    .put("sources", JSONArray().put(JSONObject().put("name", "PGO")
                        .put("dropTypes", JSONArray().put("PGO_GYM"))))
            )
        }
        val body = JSONObject()
            .put("query", QUERY)
            .put("variables", JSONObject().put("i", JSONObject()
                .put("realityChannelId", CHANNEL)
                .put("s2CellLevel", LEVEL)
                .put("sourcesByS2Cells", sources)))
            .toString()
        /** On retente sur erreur réseau, avec une attente croissante. */
        var last: IOException? = null
        // Waits 1.5 s, 3 s and 4.5 s after the first, second and third failures. Only IOException
        // is caught here, so an InterruptedException from shutdownNow or a JSON error leaves the
        // loop at once.
        repeat(TRIES) { attempt ->
            try {
                return parse(call(body))
            } catch (e: IOException) {
                last = e
                Log.w(TAG, "carte : essai ${attempt + 1} : ${e.message}")
                Thread.sleep(1500L * (attempt + 1))
            }
        }
        // last holds only the final attempt's message.
        throw GymMapException("Carte officielle injoignable (${last?.message ?: "erreur"}) : réessayez avec ↻.")
    }

    private fun call(body: String): JSONObject {
        val req = Request.Builder()
            .url(URL)
            .header("Accept", "application/json")
            .header("Origin", "https://pokemongo.com")
            .header("Referer", "https://pokemongo.com/")
            .header("X-Client-Info", CLIENT_INFO)
            .post(body.toRequestBody(JSON))
            .build()
        // The body is read inside use, so the response is closed before the checks. A missing body
        // becomes an empty string, which then fails the JSON parse below.
        val (status, raw) = ApiClient.http.newCall(req).execute().use { resp ->
            resp.code to (resp.body?.string() ?: "")
        }
        if (status !in 200..299) throw IOException("HTTP $status")
        val payload = runCatching { JSONObject(raw) }.getOrNull()
            ?: throw IOException("réponse illisible")
        // Only the first error's message is checked. A response with errors is still accepted when
        // data holds the expected object; otherwise the message, cut to 200 characters, becomes an
        // IOException that fetch retries.
        payload.optJSONArray("errors")?.optJSONObject(0)?.optString("message")
            ?.takeIf { it.isNotEmpty() }
            ?.also {
                val data = payload.optJSONObject("data")
                if (data?.opt("realityChannelMapObjectsByS2Cells") !is JSONObject) {
                    throw IOException(it.take(200))
                }
            }
        return payload
    }

    private fun parse(data: JSONObject): List<Gym> {
        // A missing level anywhere on this path yields an empty list rather than an error.
        val groups = data.optJSONObject("data")
            ?.optJSONObject("realityChannelMapObjectsByS2Cells")
            ?.optJSONArray("mapObjectsByS2CellsAndTypes")
            ?: return emptyList()
        val gyms = ArrayList<Gym>()
        for (i in 0 until groups.length()) {
            // Malformed entries are skipped one at a time, so one bad item does not drop the rest
            // of the batch.
            val byTypes = groups.optJSONObject(i)?.optJSONArray("mapObjectsByType") ?: continue
            for (j in 0 until byTypes.length()) {
                val objects = byTypes.optJSONObject(j)?.optJSONArray("mapObjects") ?: continue
                for (k in 0 until objects.length()) {
                    val obj = objects.optJSONObject(k) ?: continue
                    val pgoGym = obj.optJSONObject("pgoGym") ?: continue
                    val loc = pgoGym.optJSONObject("location") ?: continue
                    val raid = pgoGym.optJSONObject("raid")
                    // name stays empty because the query does not request one.
                    gyms.add(
                        Gym(
                            id = obj.optString("id"),
                            name = "",
                            lat = loc.optDouble("latitude"),
                            lng = loc.optDouble("longitude"),
                            team = TEAMS[pgoGym.optString("team")],
                            raidHatch = raid?.let { time(it, "hatchTime") },
                            raidEnd = raid?.let { time(it, "endTime") },
                        )
                    )
                }
            }
        }
        // optString gives an empty id and optDouble gives NaN when a field is missing; such gyms
        // are dropped here.
        return gyms.filter { it.id.isNotEmpty() && !it.lat.isNaN() && !it.lng.isNaN() }
    }

    /** Vide ou « null » en texte : pas d'horodatage. */
    private fun time(obj: JSONObject, key: String): Long? {
        val text = obj.optString(key)
        if (text.isEmpty() || text == "null") return null
        // An unparseable timestamp also gives null instead of failing the whole parse.
        return runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
    }

    private const val TAG = "PogodexGyms"
}
