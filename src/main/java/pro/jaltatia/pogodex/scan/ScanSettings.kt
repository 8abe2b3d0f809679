package pro.jaltatia.pogodex.scan

import android.content.Context

import org.json.JSONObject

/**
 * Réglages du collecteur, stockés en local :
 *  - serverAnalysis : envoie la fiche brute au serveur pour analyse.
 *  - pokemod : option Pokemod (activée par défaut).
 */
object ScanSettings {

    private const val PREFS = "scan_settings"

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Both options default to true, so a fresh install has them enabled until update sets them.
     */
    fun pokemod(c: Context): Boolean = prefs(c).getBoolean("pokemod", true)
    fun serverAnalysis(c: Context): Boolean =
        prefs(c).getBoolean("serverAnalysis", true)

    // --- Position de la bulle ---

    fun bubblePos(c: Context): Pair<Int, Int>? = with(prefs(c)) {
        // Only the presence of bubbleX decides. null means no position was ever saved, and a
        // missing bubbleY reads as 0.
        if (contains("bubbleX")) getInt("bubbleX", 0) to getInt("bubbleY", 0) else null
    }

    fun setBubblePos(c: Context, x: Int, y: Int) {
        prefs(c).edit().putInt("bubbleX", x).putInt("bubbleY", y).apply()
    }

    fun toJson(c: Context) = JSONObject()
        .put("pokemod", pokemod(c))
        .put("serverAnalysis", serverAnalysis(c))
        // jamais la clé elle-même : seulement la disponibilité de l'analyse serveur
        .put("serverAvailable", ScanServer.configured)

    /** Mise à jour partielle (seules les clés présentes sont appliquées). */
    fun update(c: Context, json: JSONObject) {
        val ed = prefs(c).edit()
        // getBoolean throws when the value is not a boolean. The exception then escapes before
        // apply(), so nothing from this JSON is saved.
        if (json.has("pokemod")) ed.putBoolean("pokemod", json.getBoolean("pokemod"))
        if (json.has("serverAnalysis"))
            ed.putBoolean("serverAnalysis", json.getBoolean("serverAnalysis"))
        // nettoie d'éventuelles clés héritées
        ed.remove("formIdCode").remove("nicknameTemplate").remove("nicknameAuto")
        // apply() writes in the background and does not report failures.
        ed.apply()
    }
}
