/*
 * Keeps running Long counters in SharedPreferences, one per event name. init must run first: until
 * then prefs() is null, inc does nothing and get returns 0. toJson and summary both read these
 * counters.
 */
package pro.jaltatia.pogodex.scan

import android.content.Context

import org.json.JSONObject

/**
 * Compteurs PERMANENTS du collecteur : une clé par événement (fiche
 * traitée, PC corrigé...), avec le total, stockés en SharedPreferences.
 */
object ScanStats {

    private const val PREFS = "scan_stats"
    private var app: Context? = null

    fun init(ctx: Context) { app = ctx.applicationContext }

    private fun prefs() =
        app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun inc(key: String, n: Long = 1) {
        val p = prefs() ?: return
        // The lock makes read-then-write atomic within this process, so concurrent increments of
        // one key are not lost.
        synchronized(this) { p.edit().putLong(key, p.getLong(key, 0) + n).apply() }
    }
    fun get(key: String): Long = prefs()?.getLong(key, 0) ?: 0

    fun toJson(): JSONObject {
        val o = JSONObject()
        // Only Long entries are copied; other types are skipped.
        prefs()?.all?.forEach { (k, v) -> if (v is Long) o.put(k, v) }
        // temps d'analyse moyen à partir du cumul
        val n = get("analyses")
        // Integer division: 3 analyses totalling 1000 ms give 333.
        if (n > 0) o.put("analyse_ms_moyenne", get("analyses_ms") / n)
        return o
    }

    /** Résumé lisible des compteurs. */
    fun summary(): String {
        // The first two entries always appear; the rest only when their counter is above zero.
        val p = mutableListOf(
            "${get("fiches")} fiches",
            "${get("enregistrees")} enregistrées (${get("completes")} complètes)",
        )
        get("pc_corriges").let { if (it > 0) p += "PC corrigé $it fois" }
        get("pv_corriges").let { if (it > 0) p += "PV corrigés $it fois" }
        get("ivs_calcules").let { if (it > 0) p += "IV calculés $it fois" }
        get("analyses").let { if (it > 0) p += "analyse ${get("analyses_ms") / it} ms en moyenne" }
        return p.joinToString(", ")
    }
}
