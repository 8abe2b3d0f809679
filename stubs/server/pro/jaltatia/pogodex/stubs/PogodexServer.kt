// Stand-in for the Pogodex server (not available here): a MockWebServer on 127.0.0.1 that answers
// the app's endpoints from the files it holds (stubs/server/files: datasets/<key>.json, assets/<path>,
// web/<path>, videos/<path>) and from what a run puts in it, with its state kept in memory.
package pro.jaltatia.pogodex.stubs

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class PogodexServer(root: File = File("stubs/server/files")) {
    private val server = MockWebServer()

    /** Jeux de données publiés : clé → objet indexé par le nom de la globale JS. */
    val datasets = ConcurrentHashMap<String, String>()
    /** Visuels : chemin → octets. */
    val assets = ConcurrentHashMap<String, ByteArray>()
    /** Fichiers de la webapp publiée, servis à [webSeq] (0 : aucune webapp publiée). */
    val web = ConcurrentHashMap<String, ByteArray>()
    @Volatile var webSeq = 0
    @Volatile var webMinNativeApi = 10
    val videos = ConcurrentHashMap<String, ByteArray>()
    /** Octets servis à la place de ceux publiés pour un chemin (fichier altéré en route). */
    val tampered = ConcurrentHashMap<String, ByteArray>()
    /** Listes de points à tamponner publiées (`{id, name, points:[{id, name, lat, lng}]}`). */
    @Volatile var stampLists = JSONArray()
    /** Progression des tampons par profil : `{follow, progress:[{list, stamped, doneAt}]}`. */
    val stamps = ConcurrentHashMap<String, JSONObject>()
    /** Chemins reçus, dans l'ordre. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Comptes (profil → état) : jeton des coordonnées, favoris, joueurs du profil. */
    val accounts = ConcurrentHashMap<String, Account>()
    /** Réglages de la bulle (visitedRadius, visitedHours, clocks). */
    @Volatile var bubbleSettings = JSONObject()

    class Account(val selfName: String = "Moi") {
        @Volatile var token: String? = null
        @Volatile var favorites = JSONArray()
        /** Les autres joueurs du profil : name, team, lat, lng, at (ISO). */
        val players: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
        /** Dernière position envoyée par ce téléphone : lat, lng, at (ISO). */
        @Volatile var position: JSONObject? = null
        /**
         * Pilotage : droit d'usage (refusé ici : seul un test l'accorde), code de la session en cours
         * (null : aucune), dernier état du bot.
         */
        @Volatile var pilotAllowed = false
        @Volatile var pilotCode: String? = null
        @Volatile var pilotStatus: String? = null
    }

    init {
        root.resolve("datasets").listFiles()?.forEach { datasets[it.nameWithoutExtension] = it.readText() }
        load(root.resolve("assets"), assets)
        load(root.resolve("web"), web)
        load(root.resolve("videos"), videos)
        root.resolve("stamp-lists.json").takeIf { it.isFile }?.let { stampLists = JSONArray(it.readText()) }
    }

    val base: String get() = server.url("/").toString().trimEnd('/')

    fun start(): PogodexServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments.joinToString("/", prefix = "/")
        requests += request.path!!
        return when {
            path == "/api/v1/sync/version" -> json(version())
            path.startsWith("/api/v1/sync/datasets/") ->
                datasets[path.removePrefix("/api/v1/sync/datasets/")]?.let { json(JSONObject(it)) } ?: notFound()
            path == "/api/v1/sync/assets" -> json(JSONObject().put("assets", JSONArray().apply {
                for ((p, bytes) in assets) put(JSONObject().put("path", p).put("hash", sha256(bytes)).put("size", bytes.size))
            }))
            path == "/files/webapp.json" && webSeq > 0 -> json(webManifest())
            path.startsWith("/files/") -> file(path.removePrefix("/files/"))
            path == "/api/v1/stamp-lists" -> json(JSONObject().put("lists", stampLists))
            path == "/api/v1/account/stamps" -> url.queryParameter("id")?.let { id ->
                if (request.method == "POST") applyStampOps(id, JSONObject(request.body.readUtf8()).getJSONArray("ops"))
                json(stamps[id] ?: JSONObject().put("progress", JSONArray()))
            } ?: notFound()
            path == "/api/v1/bubble-settings" -> json(bubbleSettings)
            path == "/api/v1/pilot" -> pilot(request, url.queryParameter("id"))
            path.startsWith("/api/v1/account/") -> account(request, path.removePrefix("/api/v1/account/"), url.queryParameter("id"))
            path.startsWith("/site/") -> videos[path.removePrefix("/site/")]?.let { bytes(it) } ?: notFound()
            else -> notFound()
        }
    }

    @Synchronized
    private fun applyStampOps(id: String, ops: JSONArray) {
        val state = stamps.getOrPut(id) { JSONObject().put("progress", JSONArray()) }
        val progress = state.getJSONArray("progress")
        fun entry(list: Long): JSONObject = (0 until progress.length()).map { progress.getJSONObject(it) }
            .firstOrNull { it.getLong("list") == list }
            ?: JSONObject().put("list", list).put("stamped", JSONArray()).also { progress.put(it) }
        for (i in 0 until ops.length()) {
            val op = ops.getJSONObject(i)
            val list = op.getLong("list")
            val e = entry(list)
            val stamped = (0 until e.getJSONArray("stamped").length()).map { e.getJSONArray("stamped").getString(it) }.toMutableSet()
            when (op.getString("op")) {
                "follow" -> state.put("follow", list)
                "stamp" -> stamped += op.getString("point")
                "unstamp" -> stamped -= op.getString("point")
                "reset" -> stamped.clear()
            }
            e.put("stamped", JSONArray(stamped.toList()))
            val points = (0 until stampLists.length()).map { stampLists.getJSONObject(it) }
                .firstOrNull { it.getLong("id") == list }?.getJSONArray("points")
            val ids = (0 until (points?.length() ?: 0)).map { points!!.getJSONObject(it).getString("id") }
            if (ids.isNotEmpty() && stamped.containsAll(ids)) {
                if (!e.has("doneAt")) e.put("doneAt", op.optLong("at").takeIf { it > 0 } ?: System.currentTimeMillis())
            } else {
                e.remove("doneAt")
            }
        }
    }

    /** Points d'entrée du compte : l'état du profil [id], lu (GET) ou remplacé (PUT). */
    private fun account(request: RecordedRequest, what: String, id: String?): MockResponse {
        val a = id?.let { accounts[it] } ?: return notFound()
        val put = request.method == "PUT"
        val body = if (put) JSONObject(request.body.readUtf8()) else null
        return when (what) {
            "coordinates-token" -> {
                if (body != null) a.token = body.optString("token").takeIf { !body.isNull("token") && it.isNotEmpty() }
                json(JSONObject().put("token", a.token ?: JSONObject.NULL))
            }
            "favorites" -> {
                if (body != null) a.favorites = body.optJSONArray("favorites") ?: JSONArray()
                json(JSONObject().put("favorites", a.favorites))
            }
            "position" -> if (body == null) notFound() else {
                a.position = JSONObject().put("lat", body.getDouble("lat")).put("lng", body.getDouble("lng"))
                    .put("at", java.time.Instant.now().toString())
                json(JSONObject().put("ok", true))
            }
            "players" -> json(JSONObject().put("players", JSONArray().apply {
                a.position?.let { put(JSONObject(it.toString()).put("name", a.selfName).put("self", true)) }
                a.players.forEach { put(JSONObject(it.toString()).put("self", false)) }
            }))
            else -> notFound()
        }
    }

    /** La session de pilotage du profil [id] : lue (GET), ouverte ou fermée (POST `{active}`). */
    private fun pilot(request: RecordedRequest, id: String?): MockResponse {
        val a = id?.let { accounts[it] } ?: return json(JSONObject().put("error", "Profil inconnu")).setResponseCode(404)
        if (request.method == "POST") {
            val on = JSONObject(request.body.readUtf8()).getBoolean("active")
            if (on && !a.pilotAllowed) return json(JSONObject().put("error", "Pilotage non autorisé")).setResponseCode(403)
            a.pilotCode = if (!on) null else a.pilotCode ?: (100_000 + java.util.Random().nextInt(900_000)).toString()
        }
        return json(JSONObject().put("allowed", a.pilotAllowed).put("active", a.pilotCode != null)
            .put("code", a.pilotCode ?: JSONObject.NULL).put("status", a.pilotStatus ?: JSONObject.NULL))
    }

    fun version(): JSONObject = JSONObject()
        .put("datasets", JSONObject().apply { for ((k, v) in datasets) put(k, JSONObject().put("hash", sha256(v.toByteArray()))) })
        .put("assets", JSONObject().put("hash", sha256(assets.entries.sortedBy { it.key }.joinToString { it.key + sha256(it.value) }.toByteArray())))
        .put("assetsBaseUrl", "$base/files/")
        .put("siteBaseUrl", "$base/site/")
        .put("videos", JSONArray().apply { for ((p, b) in videos) put(JSONObject().put("path", p).put("hash", sha256(b))) })
        .apply { if (webSeq > 0) put("web", webManifest().apply { remove("files") }) }

    private fun webManifest(): JSONObject {
        val files = JSONObject().apply { for ((p, b) in web) put(p, sha256(b)) }
        return JSONObject().put("seq", webSeq).put("hash", sha256(files.toString().toByteArray()))
            .put("minNativeApi", webMinNativeApi).put("files", files)
    }

    /** A file by its path; the `?v=<hash>` that the app adds only keeps caches apart. */
    private fun file(requested: String): MockResponse =
        (assets[requested] ?: web[requested])?.let { bytes(tampered[requested] ?: it) } ?: notFound()

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())
    private fun bytes(b: ByteArray) = MockResponse().setBody(Buffer().write(b))
    private fun notFound() = MockResponse().setResponseCode(404)

    private fun load(dir: File, into: MutableMap<String, ByteArray>) {
        dir.walkTopDown().filter { it.isFile }.forEach { into[it.relativeTo(dir).invariantSeparatorsPath] = it.readBytes() }
    }

    companion object {
        fun sha256(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}
