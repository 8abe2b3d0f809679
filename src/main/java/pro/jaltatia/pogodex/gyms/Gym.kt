/*
 * Gym records round-trip through org.json. On reading, an absent or non-positive raid time, or an
 * empty or "null" team, becomes null, and list drops entries that fail to parse. Free functions
 * compute great-circle distance in km, map it to a cooldown in seconds and format that for
 * display.
 */
package pro.jaltatia.pogodex.gyms

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

data class Gym(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val team: String?,
    // Raid en cours : heure d'éclosion (raid à venir) et de fin (raid actif).
    val raidHatch: Long? = null,
    val raidEnd: Long? = null,
) {
    val coords: String get() = "$lat,$lng"
    /**
     * True only when both times are set and now is in the half-open window from hatch up to, but
     * not including, end.
     */
    fun inRaid(now: Long = System.currentTimeMillis()) =
        raidHatch != null && raidEnd != null && now in raidHatch until raidEnd

    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name)
        .put("lat", lat).put("lng", lng).put("team", team ?: JSONObject.NULL)
        .put("raidHatch", raidHatch ?: JSONObject.NULL)
        .put("raidEnd", raidEnd ?: JSONObject.NULL)

    companion object {
        fun fromJson(o: JSONObject) = Gym(
            o.getString("id"), o.optString("name"), o.getDouble("lat"), o.getDouble("lng"),
            o.optString("team").let { if (it.isNotEmpty() && it != "null") it else null },
            o.optLong("raidHatch", 0L).takeIf { it > 0L },
            o.optLong("raidEnd", 0L).takeIf { it > 0L }
        )
        // A null array gives an empty list, so the result may be shorter than the input.
        fun list(a: JSONArray?): List<Gym> =
            if (a == null) emptyList() else (0 until a.length()).mapNotNull {
                runCatching { fromJson(a.getJSONObject(it)) }.getOrNull()
            }
    }
}

/** Temps de recharge (en s) selon la distance (en km). */
fun cooldownSeconds(km: Double): Int = when {
    // Bounds are inclusive and checked in order, so 5.0 km gives 120 s while 5.01 km gives 360 s.
    km <= 1.0 -> 30
    km <= 5.0 -> 120
    km <= 10.0 -> 360
    km <= 25.0 -> 660
    km <= 30.0 -> 840
    km <= 65.0 -> 1320
    km <= 81.0 -> 1500
    km <= 100.0 -> 2100
    km <= 250.0 -> 2700
    km <= 500.0 -> 3600
    km <= 750.0 -> 4800
    km <= 1000.0 -> 5400
    else -> 7200
}

/** Formate une durée en secondes : « 24 s », « 8 min », « 1 h 40 ». */
fun formatCooldown(seconds: Int): String = when {
    seconds < 60 -> "$seconds s"
    seconds < 3600 -> "${seconds / 60} min"
    // Whole hours omit minutes; otherwise minutes are padded, so 3900 s gives "1 h 05".
    seconds % 3600 == 0 -> "${seconds / 3600} h"
    else -> "${seconds / 3600} h ${(seconds % 3600 / 60).toString().padStart(2, '0')}"
}

fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLng / 2) * sin(dLng / 2)
    // Clamping keeps rounding from pushing a above 1, which would make sqrt and asin return NaN.
    return r * 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
}
