package pro.jaltatia.pogodex.gyms

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pro.jaltatia.pogodex.coords.PlayerLocation
import java.time.LocalDate
import java.time.ZoneId

/** Réglages et état persistés du module. */
object GymSettings {

    const val AROUND_KM = 1.0
    val RADII = listOf(5.0)
    /**
     * Meant to be read together with today(): the daily data is reset at Paris midnight, whatever
     * time zone the device uses.
     */
    val PARIS: ZoneId = ZoneId.of("Europe/Paris")
    private val TEAMS = setOf("blue", "red", "yellow")

    private const val PREFS = "gyms"
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Date du jour (juste journalier) — Europe/Paris. */
    fun today(): String = LocalDate.now(PARIS).toString()

    /**
     * A stored value outside TEAMS reads as null.
     */
    fun team(c: Context): String? = prefs(c).getString("team", null)?.takeIf { it in TEAMS }

    /** Équipe lue depuis le profil ; ignorée si absente ou inconnue. */
    fun setProfile(c: Context, json: JSONObject) {
        json.optString("team").takeIf { it in TEAMS }?.let { setTeam(c, it) }
    }

    /**
     * Fixe l'équipe et vide le journalier si elle change. No-op si inconnue ou inchangée.
     */
    fun setTeam(c: Context, team: String) {
        // An unchanged team returns early, so re-reading the profile keeps today's gyms and
        // visits.
        if (team !in TEAMS || team == prefs(c).getString("team", null)) return
        val p = prefs(c).edit().putString("team", team)
        // The reset goes through the same editor, so the new team and the cleared day are
        // committed together.
        clearDay(p)
        p.apply()
    }

    private fun clearDay(e: SharedPreferences.Editor) {
        // "day" is removed too, so ensureToday returns false until setGyms or setVisited writes a
        // day again.
        e.remove("gyms").remove("visited").remove("day").remove("loadedAt").remove("center").remove("radius")
    }

    /** Remet à zéro les paddocks du journalier si on a changé de journée. True si remis à zéro. */
    fun ensureToday(c: Context): Boolean {
        val p = prefs(c)
        val d = p.getString("day", null) ?: return false
        // ISO dates are compared as strings, so any other date, earlier or later, triggers the
        // reset.
        if (d == today()) return false
        p.edit().apply { clearDay(this) }.apply()
        return true
    }

    fun gyms(c: Context): List<Gym> {
        ensureToday(c)
        // Corrupt or unreadable JSON gives an empty list instead of throwing.
        return runCatching {
            val raw = prefs(c).getString("gyms", null) ?: return emptyList()
            Gym.list(JSONArray(raw))
        }.getOrDefault(emptyList())
    }

    /**
     * 0 is the default, so a missing or non-positive radius reads as null.
     */
    fun radius(c: Context): Double? = prefs(c).getFloat("radius", 0f).takeIf { it > 0f }?.toDouble()

    /** Enregistre les paddocks du jour, avec le centre et le rayon du balayage s'ils sont fournis. */
    fun setGyms(
        c: Context,
        gyms: List<Gym>,
        center: Pair<Double, Double>? = null,
        radius: Double? = null,
    ) {
        val p = prefs(c).edit()
            .putString("gyms", JSONArray(gyms.map { it.toJson() }).toString())
            .putString("day", today())
            .putLong("loadedAt", System.currentTimeMillis())
        // Center and radius are only overwritten when given. Otherwise the previous values stay
        // until the day or the team changes.
        center?.let { p.putString("center", "${it.first},${it.second}") }
        radius?.let { p.putFloat("radius", it.toFloat()) }
        p.apply()
    }

    /** Position de la dernière téléportation, ou null. */
    fun lastTeleport(c: Context): Pair<Double, Double>? {
        val raw = prefs(c).getString("lastTeleport", null) ?: return null
        // Unparsable pieces are dropped, so anything other than exactly two numbers gives null.
        val parts = raw.split(',').mapNotNull { it.toDoubleOrNull() }
        return if (parts.size == 2) parts[0] to parts[1] else null
    }

    fun setLastTeleport(c: Context, lat: Double, lng: Double) {
        prefs(c).edit().putString("lastTeleport", "$lat,$lng").apply()
    }

    /** Dernière position GPS connue, sinon dernière téléportation. */
    fun position(c: Context): Pair<Double, Double>? = PlayerLocation.last(c) ?: lastTeleport(c)

    fun loadedAt(c: Context): Long = prefs(c).getLong("loadedAt", 0)

    fun visited(c: Context): Set<String> {
        ensureToday(c)
        val raw = runCatching { JSONArray(prefs(c).getString("visited", null) ?: "[]") }
            .getOrDefault(JSONArray())
        return (0 until raw.length()).map { raw.getString(it) }.toSet()
    }

    fun setVisited(c: Context, id: String, value: Boolean) {
        // The read goes through visited(), so a previous day's set is cleared before the toggle.
        val v = visited(c).toMutableSet()
        if (value) v.add(id) else v.remove(id)
        // Writing "day" here also starts the day when no gyms were loaded, so the visits reset the
        // next day.
        prefs(c).edit().putString("visited", JSONArray(v.toList()).toString()).putString("day", today()).apply()
    }

    @Throws(JSONException::class)
    fun toJson(c: Context): JSONObject {
        val gyms = gyms(c)
        val v = visited(c)
        return JSONObject()
            .put("team", team(c) ?: JSONObject.NULL)
            .put("total", gyms.size)
            .put("visited", gyms.count { it.id in v })
            .put("locationGranted", PlayerLocation.granted(c))
    }
}
