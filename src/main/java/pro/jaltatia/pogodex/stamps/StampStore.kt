package pro.jaltatia.pogodex.stamps

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import pro.jaltatia.pogodex.coords.FavoritesAccount
import pro.jaltatia.pogodex.sync.ApiClient
import pro.jaltatia.pogodex.sync.Settings

/**
 * Mes listes de points à tamponner. Le catalogue (les listes elles-mêmes) est gardé en cache local.
 * La progression vit au compte ; un appareil non lié la garde localement et la pousse dès qu'il est lié.
 */
object StampStore {
    private const val TAG = "PogodexStamps"
    private const val PREFS = "stamps"
    private const val LOCAL = "local"
    private const val MAX_OPS = 500
    /**
     * 10 × 60 × 1000 = 600 000 ms. With no fetchedAt stored, the catalogue counts as stale.
     */
    private const val STALE_MS = 10 * 60 * 1000L
    private val JSON = "application/json".toMediaType()

    data class Point(val id: String, val name: String, val lat: Double, val lng: Double) {
        /** "lat,lng". */
        val coords get() = "$lat,$lng"
    }

    data class StampList(val id: Long, val name: String, val points: List<Point>)

    /**
     * A single thread runs every sync in order, so pushes and pulls never overlap.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Les listes publiques, en cache local : elles s'affichent instantanément, hors-ligne ou non.
    fun lists(c: Context): List<StampList> = runCatching {
        // A corrupt cache reads as an empty catalogue, not an exception.
        val raw = prefs(c).getString("lists", null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseList) }
    }.getOrDefault(emptyList())

    private fun parseList(o: JSONObject): StampList? {
        // Entries with a missing or non-positive id are dropped. Points missing an id or a
        // coordinate (optDouble gives NaN) are skipped without failing the whole list.
        val id = o.optLong("id", 0L).takeIf { it > 0 } ?: return null
        val pts = o.optJSONArray("points") ?: JSONArray()
        val points = (0 until pts.length()).mapNotNull { i ->
            val p = pts.optJSONObject(i) ?: return@mapNotNull null
            val lat = p.optDouble("lat")
            val lng = p.optDouble("lng")
            val pid = p.optString("id")
            if (pid.isEmpty() || lat.isNaN() || lng.isNaN()) null
            else Point(pid, p.optString("name"), lat, lng)
        }
        return StampList(id, o.optString("name"), points)
    }

    /** Vrai si le catalogue date de plus de dix minutes. */
    fun stale(c: Context): Boolean =
        System.currentTimeMillis() - prefs(c).getLong("fetchedAt", 0L) > STALE_MS

    /** Récupère les listes publiques sur l'API. Appel bloquant : à faire hors du fil principal. */
    @Throws(IOException::class)
    fun fetch(c: Context) {
        val req = Request.Builder()
            .url("${Settings(c).apiBase}/api/v1/stamp-lists")
            .header("Accept", "application/json")
            .build()
        val body = ApiClient.http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.body?.string() ?: "{}"
        }
        // On any failure the previous cache and fetchedAt stay untouched. The array is stored as
        // received and filtered by parseList on every read.
        val raw = runCatching { JSONObject(body).getJSONArray("lists") }
            .getOrElse { throw IOException("réponse illisible") }
        prefs(c).edit().putString("lists", raw.toString()).putLong("fetchedAt", System.currentTimeMillis()).apply()
    }

    /** Lie la progression à ce compte, puis synchronise. */
    fun link(c: Context, deviceId: String) {
        prefs(c).edit().putString("deviceId", deviceId).apply()
        sync(c, staleMs = 60_000L)
    }

    /**
     * Profil couvrant la progression de l'appareil. La première fois qu'on le connaît, on y déplace le
     * profil local : c'est ce qui adopte la progression existante avant la liaison.
     */
    fun profile(c: Context): String = synchronized(this) {
        val deviceId = prefs(c).getString("deviceId", null)
            ?: FavoritesAccount.deviceId(c) ?: return LOCAL
        val all = progress(c)
        // Migrates at most once: afterwards LOCAL is gone and deviceId is present, so later calls
        // just return the id. The stored deviceId wins over the one from FavoritesAccount.
        if (!all.has(deviceId) && all.has(LOCAL)) {
            all.put(deviceId, all.get(LOCAL))
            all.remove(LOCAL)
            save(c, all)
            // La queue locale est abandonnée : la progression déplacée est renvoyée par seed.
            val queue = pending(c)
            queue.remove(LOCAL)
            prefs(c).edit().putString("pending", queue.toString()).apply()
        }
        deviceId
    }

    /** Progression de tous les profils locaux. */
    private fun progress(c: Context): JSONObject =
        runCatching { JSONObject(prefs(c).getString("progress", null) ?: "{}") }.getOrDefault(JSONObject())

    private fun save(c: Context, all: JSONObject) = prefs(c).edit().putString("progress", all.toString()).apply()

    // The profile comes first: on the first call after linking it moves the local progress under the id.
    private fun mine(c: Context): JSONObject = profile(c).let { progress(c).optJSONObject(it) } ?: JSONObject()

    /** Inscrit une opération du profil en cours dans la progression locale puis dans la queue d'envoi. */
    private fun edit(c: Context, op: JSONObject, block: (JSONObject) -> Unit) {
        // The local change and the queue append happen under one lock, so a concurrent adopt on
        // the worker cannot land between them. sync stays outside the lock and only queues work.
        synchronized(this) {
            val k = profile(c)
            val all = progress(c)
            val mine = all.optJSONObject(k) ?: JSONObject()
            block(mine)
            all.put(k, mine)
            save(c, all)
            val queue = pending(c)
            val ops = queue.optJSONArray(k) ?: JSONArray()
            queue.put(k, ops.put(op))
            prefs(c).edit().putString("pending", queue.toString()).apply()
        }
        sync(c)
    }

    /** La liste que ce profil suit, ou null. */
    fun followed(c: Context): StampList? {
        val follow = mine(c).optLong("follow", 0L)
        if (follow <= 0) return null
        return lists(c).firstOrNull { it.id == follow }
    }

    /** Suit une liste. */
    fun follow(c: Context, listId: Long) {
        edit(c, op("follow", listId)) { it.put("follow", listId) }
    }

    /** Ensemble des points tamponnés pour une liste. */
    fun stamped(c: Context, listId: Long): Set<String> {
        val ids = mine(c).optJSONObject("stamped") ?: return emptySet()
        val arr = ids.optJSONArray(listId.toString()) ?: return emptySet()
        return (0 until arr.length()).map { arr.getString(it) }.toSet()
    }

    /**
     * A stored date of 0 or less reads as not done.
     */
    fun doneAt(c: Context, listId: Long): Long? =
        mine(c).optJSONObject("done")?.optLong(listId.toString(), 0L)?.takeIf { it > 0 }

    /**
     * Tamponne ou dé-tamponne un point, et dit si la liste vient d'être terminée (tous les points cochés).
     * L'envoi au compte se fait en différé, en tâche de fond.
     */
    fun setStamped(c: Context, list: StampList, pointId: String, value: Boolean): Boolean {
        val ids = stamped(c, list.id).toMutableSet()
        if (value) ids.add(pointId) else ids.remove(pointId)
        // A list with no points is never complete. This is computed from the new set before
        // writing, so stamping the last point returns true once, and stamping again while already
        // done returns false.
        val complete = list.points.isNotEmpty() && list.points.all { it.id in ids }
        val already = doneAt(c, list.id) != null
        val now = System.currentTimeMillis()
        val op = op(if (value) "stamp" else "unstamp", list.id).put("point", pointId).put("at", now)
        edit(c, op) { data ->
            val stamped = data.optJSONObject("stamped") ?: JSONObject()
            stamped.put(list.id.toString(), JSONArray(ids.toList()))
            data.put("stamped", stamped)
            val done = data.optJSONObject("done") ?: JSONObject()
            // A stamp on an already finished list keeps the first date. An unstamp that still
            // leaves every point stamped (a point id outside the list) keeps it too.
            when {
                // Terminée au moment du tampon : on note la date de fin.
                complete && !already -> done.put(list.id.toString(), now)
                // Un dé-tampon casse la complétion : elle ne vaut plus.
                !value && !complete -> done.remove(list.id.toString())
            }
            data.put("done", done)
        }
        return complete && !already
    }

    /** Recommence une liste : ses points sont décochés et sa date de fin effacée. */
    fun reset(c: Context, listId: Long) {
        edit(c, op("reset", listId)) { data ->
            data.optJSONObject("stamped")?.remove(listId.toString())
            data.optJSONObject("done")?.remove(listId.toString())
        }
    }

    private fun op(type: String, listId: Long) = JSONObject().put("op", type).put("list", listId)

    /** Opérations locales non encore envoyées, par profil. Survivent à la fermeture de l'appli. */
    private fun pending(c: Context): JSONObject =
        runCatching { JSONObject(prefs(c).getString("pending", null) ?: "{}") }.getOrDefault(JSONObject())

    /**
     * Envoie les opérations en attente, puis récupère la progression. Tout s'enchaîne dans une tâche
     * de fond : l'appelant n'attend jamais le réseau.
     */
    fun sync(c: Context, staleMs: Long = 0) {
        val app = c.applicationContext
        worker.execute {
            val dest = profile(app)
            // La progression antérieure à la liaison part au compte avant tout le reste.
            if (dest != LOCAL) seed(app, dest)
            // Chaque profil lié envoie ses propres opérations ; le profil local n'est jamais envoyé.
            pending(app).keys().asSequence().filter { it != LOCAL }.toList().forEach { push(app, it) }
            // The local profile never pulls. Its ops wait until profile() migrates it, which drops
            // them in favour of seed.
            if (dest == LOCAL) return@execute
            // S'il reste des opérations pour le compte, on ne réécrase pas la progression locale.
            if ((pending(app).optJSONArray(dest)?.length() ?: 0) > 0) return@execute
            // With the default staleMs of 0 this never skips, so every sync pulls. link passes one
            // minute, so a pull done within the last 60 s is reused.
            if (System.currentTimeMillis() - prefs(app).getLong("pulledAt:$dest", 0L) < staleMs) return@execute
            runCatching { call(app, dest, Request.Builder().get()) }
                .onSuccess { adopt(app, dest, it, 0) }
                .onFailure { Log.w(TAG, "Tampons du compte non récupérés : ${it.message}") }
        }
    }

    /** Une fois par profil : met en queue, sous forme d'ops, la progression existante. */
    private fun seed(c: Context, dest: String) = synchronized(this) {
        // The flag and the queue are written in the same apply, so a profile is seeded at most
        // once. Seeded stamps carry no "at" time.
        if (prefs(c).getBoolean("seeded:$dest", false)) return@synchronized
        val mine = progress(c).optJSONObject(dest) ?: JSONObject()
        val ops = JSONArray()
        val stamped = mine.optJSONObject("stamped")
        stamped?.keys()?.forEach { listKey ->
            val ids = stamped.optJSONArray(listKey) ?: return@forEach
            listKey.toLongOrNull()?.let { listId ->
                for (i in 0 until ids.length()) ops.put(op("stamp", listId).put("point", ids.getString(i)))
            }
        }
        val follow = mine.optLong("follow", 0L)
        if (follow > 0) ops.put(op("follow", follow))
        val all = pending(c)
        // Ops already queued for this profile follow the seeded ones instead of being dropped.
        all.optJSONArray(dest)?.let { queued -> for (i in 0 until queued.length()) ops.put(queued.get(i)) }
        all.put(dest, ops)
        prefs(c).edit().putString("pending", all.toString()).putBoolean("seeded:$dest", true).apply()
    }

    /** Envoie une tranche des opérations en attente et adopte la progression qu'elle renvoie. */
    private fun push(c: Context, dest: String) {
        // Loops until the queue is empty, at most MAX_OPS per request, so 1200 queued ops take
        // three requests (500, 500, 200).
        while (true) {
            val ops = pending(c).optJSONArray(dest) ?: break
            if (ops.length() <= 0) break
            val tranche = JSONArray((0 until minOf(ops.length(), MAX_OPS)).map { ops.get(it) })
            val body = JSONObject().put("ops", tranche).toString()
            val result = runCatching {
                call(c, dest, Request.Builder().post(body.toRequestBody(JSON)))
            }
            result.onFailure { Log.w(TAG, "Envoi des tampons au compte impossible : ${it.message}") }
            // On failure the tranche stays queued and the loop stops. The next sync resends it
            // from the same head.
            val state = result.getOrNull() ?: break
            adopt(c, dest, state, tranche.length())
        }
    }

    /** Retire de la queue les opérations envoyées et les remplace par la progression renvoyée. */
    private fun adopt(c: Context, dest: String, state: JSONObject, sent: Int) = synchronized(this) {
        val pending = pending(c)
        val ops = pending.optJSONArray(dest) ?: JSONArray()
        // sent counts from the head of the queue, and edit only appends to the tail, so ops queued
        // during the request are kept. Example: 700 queued, 500 sent, 30 added meanwhile, so rest
        // holds 230. With sent at 0 (a plain pull), every queued op is kept.
        val rest = JSONArray((sent until ops.length()).map { ops.get(it) })
        if (rest.length() > 0) pending.put(dest, rest) else pending.remove(dest)
        prefs(c).edit().putString("pending", pending.toString()).apply()
        // Tant qu'il reste des opérations, elles repartent au prochain push : la progression locale suit.
        if (rest.length() > 0) return@synchronized
        // The returned state fully replaces this profile's progress. A list absent from the
        // response loses its stamps and done date locally.
        val mine = JSONObject()
        state.optLong("follow", 0L).takeIf { it > 0 }?.let { mine.put("follow", it) }
        val stamped = JSONObject()
        val done = JSONObject()
        val progress = state.optJSONArray("progress") ?: JSONArray()
        for (i in 0 until progress.length()) {
            val p = progress.optJSONObject(i) ?: continue
            val listId = p.optLong("list", 0L).takeIf { it > 0 } ?: continue
            val key = listId.toString()
            stamped.put(key, p.optJSONArray("stamped") ?: JSONArray())
            p.optLong("doneAt", 0L).takeIf { it > 0 }?.let { done.put(key, it) }
        }
        mine.put("stamped", stamped).put("done", done)
        val all = progress(c)
        all.put(dest, mine)
        save(c, all)
        prefs(c).edit().putLong("pulledAt:$dest", System.currentTimeMillis()).apply()
        main.post { onSynced?.invoke() } // prévient l'écran, sur le fil principal
    }

    /** Appelé quand la progression change sous l'écran (réponse réseau), sur le fil principal. */
    var onSynced: (() -> Unit)? = null

    /** GET ou POST sur /api/v1/account/stamps?id=<profil>, et l'état renvoyé par l'API. */
    @Throws(IOException::class)
    private fun call(c: Context, dest: String, builder: Request.Builder): JSONObject {
        val url = "${Settings(c).apiBase}/api/v1/account/stamps?id=${URLEncoder.encode(dest, "UTF-8")}"
        val req = builder.url(url).header("Accept", "application/json").build()
        val body = ApiClient.http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.body?.string() ?: "{}"
        }
        return JSONObject(body)
    }
}
