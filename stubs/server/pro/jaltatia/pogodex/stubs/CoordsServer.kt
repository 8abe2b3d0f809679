// Stand-in for the coordinates API (coordinates-api.pokemongopro.com, not reachable here): a MockWebServer
// on 127.0.0.1 holding spawns, quests and the form catalogue. It searches around a point with the
// request's filters, turns reveal codes into coordinates, checks the Bearer token, and answers 429 with
// detail.retry_after once a token passes its request budget for the minute.
package pro.jaltatia.pogodex.stubs

import java.net.InetAddress
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class CoordsServer {
    private val server = MockWebServer()

    /** Jetons acceptés → nom du compte. */
    val tokens = ConcurrentHashMap<String, String>()
    /** Spawns : pokemon_id, form_id, shiny, iv_percent, gender, lat, lng, despawn_at (ISO), level. */
    val spawns = CopyOnWriteArrayList<JSONObject>()
    /** Quêtes : id, quest_title, reward_type, pokemon_id, lat, lng, expires_at. */
    val quests = CopyOnWriteArrayList<JSONObject>()
    /** Formes du catalogue : pokemon_id, form_id, costume, costume_id, costume_name, live. */
    val forms = CopyOnWriteArrayList<JSONObject>()
    /** Plafond de résultats d'une page de recherche. */
    @Volatile var cap = 50
    /** Requêtes permises par jeton et par minute. */
    @Volatile var perMinute = 1000
    private val recent = ConcurrentHashMap<String, MutableList<Long>>()
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val url: HttpUrl get() = server.url("/")

    fun start(): CoordsServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() = server.shutdown()

    /** Code de révélation d'un spawn ou d'une quête : son rang dans la liste qui le tient. */
    private fun codeOf(kind: String, i: Int) = "$kind-$i"

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        requests += "${request.method} ${url.encodedPath}"
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (token == null || !tokens.containsKey(token)) return json(401, JSONObject().put("detail", "Invalid token"))
        val now = System.currentTimeMillis()
        val times = recent.getOrPut(token) { mutableListOf() }
        synchronized(times) {
            times.removeAll { now - it >= 60_000 }
            if (times.size >= perMinute) {
                val wait = ((times.first() + 60_000 - now + 999) / 1000).toInt()
                return json(429, JSONObject().put("detail", JSONObject().put("message", "Rate limited").put("retry_after", wait)))
            }
            times += now
        }
        val path = url.encodedPath
        val body = if (request.method == "POST") JSONObject(request.body.readUtf8()) else JSONObject()
        return when {
            path == "/users/me" -> json(200, JSONObject().put("username", tokens[token]))
            path == "/search" -> json(200, search(body))
            path == "/pokemon/catalog" -> json(200, JSONArray(forms.toList()))
            path == "/quests/search" -> json(200, JSONObject().put("results", questSearch(body)))
            path == "/quests/catalog-pairs" -> json(200, questCatalog())
            path.startsWith("/reveal/") -> reveal(java.net.URLDecoder.decode(path.removePrefix("/reveal/"), "UTF-8"))
            else -> json(404, JSONObject().put("detail", "Not found"))
        }
    }

    private fun ids(body: JSONObject, key: String): Set<Int> =
        body.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() }.orEmpty()

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
        return 6371.0 * 2 * Math.asin(Math.sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** Distance au centre de la requête, ou null sans centre. */
    private fun distance(body: JSONObject, o: JSONObject): Double? =
        if (body.isNull("center_lat")) null
        else distanceKm(body.getDouble("center_lat"), body.getDouble("center_lng"), o.getDouble("lat"), o.getDouble("lng"))

    private fun within(body: JSONObject, d: Double?): Boolean =
        d == null || body.isNull("radius_km") || body.optInt("radius_km") == 0 || d <= body.optDouble("radius_km")

    private fun search(body: JSONObject): JSONObject {
        val species = ids(body, "pokemon_ids")
        val pairs = body.optJSONArray("species_forms")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it).let { p -> p.optInt("pokemon_id") to p.optInt("form_id") } }.toSet()
        }.orEmpty()
        val now = Instant.now()
        val found = spawns.withIndex().filter { (_, s) ->
            Instant.parse(s.getString("despawn_at")).isAfter(now) &&
                (!body.optBoolean("shiny_only") || s.optBoolean("shiny")) &&
                (body.isNull("iv_percent_min") || s.optDouble("iv_percent", 0.0) >= body.optDouble("iv_percent_min")) &&
                (body.isNull("level_min") || s.optInt("level") >= body.optInt("level_min")) &&
                (body.isNull("level_max") || s.optInt("level") <= body.optInt("level_max")) &&
                (pairs.isEmpty() || (s.optInt("pokemon_id") to s.optInt("form_id")) in pairs) &&
                (species.isEmpty() || s.optInt("pokemon_id") in species) &&
                within(body, distance(body, s))
        }.map { (i, s) ->
            JSONObject(s.toString()).apply {
                remove("lat"); remove("lng")
                put("reveal_code", codeOf("s", i))
                distance(body, s)?.let { put("distance_km", it) }
            }
        }.let { rows ->
            if (body.optString("sort") == "DISTANCE") rows.sortedBy { it.optDouble("distance_km") }
            else rows.sortedByDescending { it.optString("despawn_at") }
        }
        return JSONObject().put("results", JSONArray(found.take(cap))).put("cap", cap)
    }

    private fun questSearch(body: JSONObject): JSONArray {
        val type = body.optString("reward_type")
        val wanted = ids(body, "reward_pokemon_ids")
        return JSONArray(quests.withIndex().filter { (_, q) ->
            q.optString("reward_type") == type &&
                (wanted.isEmpty() || q.optInt("pokemon_id") in wanted) &&
                within(body, distance(body, q))
        }.map { (i, q) ->
            JSONObject(q.toString()).apply {
                remove("lat"); remove("lng")
                put("reveal_code", codeOf("q", i))
                distance(body, q)?.let { put("distance_km", it) }
            }
        })
    }

    private fun questCatalog(): JSONObject = JSONObject()
        .put("reward_types", JSONArray(quests.map { it.optString("reward_type") }.distinct()))
        .put("pokemon", JSONArray(quests.map { it.optInt("pokemon_id") }.filter { it > 0 }.distinct()
            .map { JSONObject().put("pokemon_id", it) }))
        .put("quest_titles", JSONArray(quests.map { it.optString("quest_title") }.distinct()))

    private fun reveal(code: String): MockResponse {
        val (kind, index) = code.split("-").let { it.getOrNull(0) to it.getOrNull(1)?.toIntOrNull() }
        val held = (if (kind == "s") spawns else if (kind == "q") quests else null)?.getOrNull(index ?: -1)
            ?: return json(404, JSONObject().put("detail", "Unknown code"))
        return json(200, JSONObject().put("lat", held.getDouble("lat")).put("lng", held.getDouble("lng")))
    }

    private fun json(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
