package pro.jaltatia.pogodex.coords

import android.content.Context
import java.time.LocalDate
import org.json.JSONObject

/** Compteurs des coordonnées révélées : total, par jour et par source ; un spawn ne compte qu'une fois. */
object CoordsStats {
    private const val PREFS = "coordsStats"

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Enregistre la révélation de [key] (déjà comptée : rien ne change). */
    fun revealed(c: Context, key: String, coords: String, r: JSONObject) {
        val p = prefs(c)
        if (p.getString("last", null) == key) return
        val day = "day_${LocalDate.now()}"
        val source = "source_${r.optString("source", "?")}"
        p.edit()
            .putInt("total", p.getInt("total", 0) + 1)
            .putInt(day, p.getInt(day, 0) + 1)
            .putInt(source, p.getInt(source, 0) + 1)
            .putString("last", key)
            .putString("lastCoords", coords)
            .apply()
    }

    fun total(c: Context): Int = prefs(c).getInt("total", 0)

    fun today(c: Context): Int = prefs(c).getInt("day_${LocalDate.now()}", 0)
}
