package pro.jaltatia.pogodex.coords

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import pro.jaltatia.pogodex.overlay.HubBubble
import pro.jaltatia.pogodex.sync.ApiClient
import pro.jaltatia.pogodex.sync.Settings

/**
 * Lieux déjà visités du joueur — mis en mémoire d'après sa position, et
 * signalés par la bulle.
 */
object VisitedPlaces {

    /** État du lieu courant pour la bulle. */
    sealed class State {
        object Unknown : State()
        object New : State()
        /** Déjà vu — dernier passage il y a [agoMs] ms. */
        class Seen(val agoMs: Long) : State()
    }

    private const val TAG = "PogodexVisited"
    private const val PREFS = "visitedPlaces"
    private const val MAX_VISITS = 2000
    /** Durée de conservation d'une visite. */
    private const val KEEP_MS = 24 * 3600_000L
    /** Âge minimal d'un passage proche pour compter comme passage précédent. */
    private const val RECENT_MS = 60_000L
    /** Intervalle entre mises à jour de l'horodatage de la visite en cours. */
    private const val TOUCH_MS = 30_000L
    private const val POLL_MS = 10_000L

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()

    private var context: Context? = null
    private var listening = false

    /** Vrai tant que le radar tourne. */
    val running: Boolean get() = context != null

    /** État du dernier lieu, pour la bulle. */
    @Volatile
    var state: State = State.Unknown
        private set

    /** Profil pour lequel [state] a été calculé. */
    private var stateProfile: String? = null

    private fun prefs(c: Context) = c.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val listener = LocationListener { l -> onPosition(l.latitude, l.longitude) }

    /** Relevé périodique de la dernière position connue. */
    private val poll = object : Runnable {
        override fun run() {
            val c = context ?: return
            val last = PlayerLocation.last(c)
            if (last != null) onPosition(last.first, last.second)
            // Reschedules itself every POLL_MS until stop removes it.
            main.postDelayed(this, POLL_MS)
        }
    }

    /** Rayon de détection. */
    fun radius(c: Context) = prefs(c).getInt("radius", 100)

    /** Profil courant : identifiant de l'appareil, ou « local ». */
    private fun profile(c: Context) = FavoritesAccount.deviceId(c) ?: "local"

    /** Allumer le radar. */
    fun start(c: Context) {
        // A second start only retries listening, which helps when permission was granted later.
        if (context != null) { listen(); return }
        val app = c.applicationContext
        context = app
        state = current(app)
        stateProfile = profile(app)
        fetchSettings(app)
        listen()
        main.post(poll)
    }

    private fun listen() {
        val c = context ?: return
        // The flag prevents registering the listener twice. Without permission it is retried on
        // the next start.
        if (listening || !PlayerLocation.granted(c)) return
        try {
            c.getSystemService(LocationManager::class.java)
                ?.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 2_000, 0f,
                    listener, Looper.getMainLooper())
            listening = true
        } catch (t: Throwable) { Log.w(TAG, "écoute de la position impossible", t) }
    }

    /** Stopper le radar. */
    fun stop() {
        val c = context ?: return
        context = null
        main.removeCallbacks(poll)
        try { c.getSystemService(LocationManager::class.java)?.removeUpdates(listener) }
        catch (_: Throwable) {}
        listening = false
        // Once stopped, the bubble sees Unknown until the next start.
        state = State.Unknown
    }

    /** Une téléportation vaut une position. */
    fun teleported(lat: Double, lng: Double) { main.post { onPosition(lat, lng) } }

    /** État du lieu courant pour la bulle. */
    fun stateFor(c: Context): State {
        if (context == null) return State.Unknown
        // Profil changé : on recalcule l'état depuis l'historique.
        val d = profile(c)
        // A profile change rebuilds the state from that profile's stored history.
        if (d != stateProfile) { stateProfile = d; state = current(c) }
        return state
    }

    // ───────── coeur

    private fun onPosition(lat: Double, lng: Double) {
        val c = context ?: return
        AccountPlayers.report(c, lat, lng)
        val profile = profile(c)
        val now = System.currentTimeMillis()
        // Visits older than KEEP_MS (24 h) are dropped on every position, so the saved list only
        // holds the last day.
        val visits = load(c, profile)
            .filter { now - it.optLong("last") < KEEP_MS }
            .toMutableList()
        val last = visits.lastOrNull()
        var created = false
        // Only the newest visit is checked, so coming back to an older place always opens a new
        // visit.
        val newState = if (last != null && distance(last, lat, lng) <= radius(c)) {
            // Toujours dans la visite en cours : on ne fait que repousser son
            // horodatage, sauf si rien n'a changé depuis moins de TOUCH_MS.
            val s = stateOf(last)
            // Returns before saving, so a stay inside the current visit writes its timestamp at
            // most once per TOUCH_MS, unless the profile or the state has changed.
            if (now - last.optLong("last") < TOUCH_MS && profile == stateProfile && same(s, state)) return
            last.put("last", now)
            s
        } else {
            // Nouvelle visite ; « prev » est l'écart avec le dernier passage
            // proche datant d'entre RECENT_MS et la fenêtre réglée en heures.
            val windowMs = hours(c) * 3600_000L
            val recentVisit = visits.filter {
                val ago = now - it.optLong("last")
                // The RECENT_MS floor skips passages from the last minute. With the default 3
                // hours the upper bound is 10,800,000 ms.
                ago in RECENT_MS..windowMs && distance(it, lat, lng) <= radius(c)
            }.maxByOrNull { it.optLong("last") }
            val entry = JSONObject()
                .put("lat", lat).put("lng", lng).put("at", now).put("last", now)
                .put("prev", recentVisit?.let { now - it.optLong("last") } ?: -1L)
            visits.add(entry)
            created = true
            stateOf(visits.last())
        }
        // Keeps the 2000 newest visits; save also clears recentCache.
        save(c, profile, visits.takeLast(MAX_VISITS))
        val sameState = profile == stateProfile && same(newState, state)
        stateProfile = profile
        state = newState
        // La bulle rafraîchit si l'état a changé, ou si une nouvelle visite
        // vient d'être ouverte.
        if (created) HubBubble.placeChecked() else if (!sameState) HubBubble.changed()
    }

    /** Positions des visites récentes du profil, mises en cache 5 s. */
    private fun recent(c: Context): List<Pair<Double, Double>> {
        val profile = profile(c)
        val now = System.currentTimeMillis()
        // Reused for 5 s and only for the same profile.
        recentCache?.let { (at, p, list) ->
            if (now - at < 5_000 && p == profile) return list
        }
        val cutoff = hours(c) * 3600_000L
        val list = load(c, profile)
            .filter { now - it.optLong("last") <= cutoff }
            .map { it.optDouble("lat") to it.optDouble("lng") }
        recentCache = Triple(now, profile, list)
        return list
    }

    /**
     * Vrai si un lieu signalé [coords] (« lat, lng ») a été
     * visité récemment.
     */
    fun visitedNear(c: Context, coords: String): Boolean {
        // Needs exactly two numbers, e.g. "48.85, 2.35"; anything else gives false.
        val p = coords.split(",").mapNotNull { it.trim().toDoubleOrNull() }
        if (p.size != 2) return false
        val lat = p[0]
        val lng = p[1]
        val r = radius(c)
        val results = FloatArray(1)
        return recent(c).any { (vLat, vLng) ->
            Location.distanceBetween(vLat, vLng, lat, lng, results)
            results[0] <= r
        }
    }

    // ───────── dérivés

    private fun same(a: State, b: State) = when {
        // Seen is compared by agoMs because each Seen is a fresh instance; the other states are
        // singletons, so identity is enough.
        a is State.Seen -> b is State.Seen && b.agoMs == a.agoMs
        else -> a === b
    }

    @Volatile
    private var recentCache: Triple<Long, String, List<Pair<Double, Double>>>? = null

    private fun current(c: Context): State {
        val v = load(c, profile(c)).lastOrNull() ?: return State.Unknown
        return stateOf(v)
    }

    private fun stateOf(v: JSONObject): State {
        val prev = v.optLong("prev", -1L)
        return if (prev < 0) State.New else State.Seen(prev)
    }

    private fun distance(v: JSONObject, lat: Double, lng: Double): Float {
        val d = FloatArray(1)
        Location.distanceBetween(v.optDouble("lat"), v.optDouble("lng"), lat, lng, d)
        return d[0]
    }

    fun hours(c: Context) = prefs(c).getInt("hours", 3)

    // ───────── persistance

    private fun load(c: Context, profile: String): List<JSONObject> = try {
        // One history per profile under "h_<profile>". Missing or unreadable JSON gives an empty
        // list.
        val raw = prefs(c).getString("h_$profile", null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    } catch (_: Throwable) { emptyList() }

    private fun save(c: Context, profile: String, visits: List<JSONObject>) {
        recentCache = null
        prefs(c).edit().putString("h_$profile", JSONArray(visits).toString()).apply()
    }

    // ───────── serveur

    private fun fetchSettings(c: Context) {
        worker.execute {
            try {
                val st = Settings(c)
                val url = "${st.apiBase}/api/v1/bubble-settings"
                val req = Request.Builder().url(url).header("Accept", "application/json").build()
                ApiClient.http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    // An empty body parses as "{}", leaving both settings unchanged.
                    val json = JSONObject(resp.body?.string() ?: "{}")
                    prefs(c).edit()
                        .putInt("radius", json.optInt("visitedRadius", radius(c)).coerceIn(20, 1000))
                        .putInt("hours", json.optInt("visitedHours", hours(c)).coerceIn(1, 24))
                        .apply()
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Réglages des lieux visités non récupérés : ${t.message}")
            }
        }
    }

    /** Âge court pour la bulle : « 3 h 12 ». */
    fun longAgo(ms: Long): String {
        // Under a minute still shows "1 min". For example, 11,520,000 ms gives 192 min, "3 h 12",
        // and 7,200,000 ms gives "2 h".
        val m = (ms / 60_000).coerceAtLeast(1)
        if (m < 60) return "$m min"
        val h = m / 60
        val rest = m % 60
        return if (rest == 0L) "$h h" else "$h h %02d".format(rest)
    }
}
