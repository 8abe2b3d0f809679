package pro.jaltatia.pogodex.gyms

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
     * True from raidHatch up to, but not including, raidEnd. False if either time is null.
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
        fun list(a: JSONArray?): List<Gym> =
            if (a == null) emptyList() else (0 until a.length()).mapNotNull {
                // A malformed entry is skipped instead of failing the whole list.
                runCatching { fromJson(a.getJSONObject(it)) }.getOrNull()
            }
    }
}
