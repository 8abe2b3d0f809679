package pro.jaltatia.pogodex.coords

import android.content.Context
import android.util.Log
import java.io.File
import java.text.Normalizer
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compare un résultat de scan à l'inventaire de spécimens uniques exporté (`coords/uniques.json`)
 * pour dire s'il s'agit d'un nouveau spécimen, d'un meilleur IV ou d'évolutions à signaler.
 *
 * Assets utilisés : `species.csv` (noms anglais), `forms.json` (form_id → forme),
 * `costumes.json` (costume_id → costume).
 */
object UniqueSpecimens {

    private const val TAG = "PogodexCoords"

    /** Espèces dont la forme n'est pas prise en compte. */
    private val PATTERN_ONLY_FORMS = setOf(664, 665)

    private fun uniquesFile(context: Context): File = File(context.filesDir, "coords/uniques.json")

    /** Écrit via un fichier temporaire renommé ensuite. */
    fun save(context: Context, json: String) {
        val target = uniquesFile(context)
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(json)
        if (!tmp.renameTo(target)) {
            target.delete()
            tmp.renameTo(target)
        }
    }

    private var loadedAt = -1L
    private var uniques: List<Unique>? = null

    private class Unique(
        val dex: Int,
        val form: String,
        val costume: String,
        val shiny: Boolean,
        val sex: String,
        val iv: Int?,
        val manual: Boolean,
        val evos: List<Int>,
        val evoIvs: Map<Int, Int>,
    )

    /** null = pas de fichier uniques.json, ou fichier illisible. */
    private fun load(context: Context): List<Unique>? {
        val file = uniquesFile(context).takeIf { it.exists() } ?: return null
        if (file.lastModified() != loadedAt) {
            uniques = runCatching {
                val arr = JSONArray(file.readText())
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                    Unique(
                        o.optInt("dex"),
                        o.optString("form"),
                        o.optString("costume"),
                        o.optBoolean("shiny"),
                        o.optString("", ""),
                        if (o.isNull("")) null else o.optInt(""),
                        o.optBoolean("manual"),
                        o.optJSONArray("evos")?.let { a ->
                            (0 until a.length()).map { a.optInt(it) }
                        } ?: emptyList(),
                        o.optJSONObject("")?.let { j ->
                            j.keys().asSequence().mapNotNull { k -> k.toIntOrNull()?.let { it to j.optInt(k) } }.toMap()
                        } ?: emptyMap(),
                    )
                }
            }.onFailure { Log.w(TAG, "sp\u00e9cimens uniques illisibles", it) }.getOrNull()
            loadedAt = file.lastModified()
        }
        return uniques
    }

    private var forms: Map<Int, String>? = null
    private var costumes: Map<Int, String>? = null

    /** Table id → nom lue depuis un asset JSON ; vide si illisible. */
    private fun assetMap(context: Context, name: String) =
        runCatching {
            JSONObject(context.assets.open(name).bufferedReader().use { it.readText() }).let { o ->
                o.keys().asSequence().mapNotNull { k -> k.toIntOrNull()?.let { it to o.getString(k) } }.toMap()
            }
        }.getOrDefault(emptyMap())

    private var englishNames: Map<Int, String>? = null

    /** Nom anglais du CSV, sous forme de préfixe d'espèce. */
    private fun englishName(context: Context, dex: Int): String {
        if (englishNames == null) englishNames = runCatching {
            context.assets.open("species.csv").bufferedReader().useLines { lines ->
                lines.drop(1).mapNotNull { line ->
                    val c = line.split(",")
                    if (c.size < 3) null else c[0].toInt() to c[2]
                }.toMap()
            }
        }.getOrDefault(emptyMap())
        return englishNames!!.get(dex).orEmpty().speciesPrefix()
    }

    /** Nom → clé comparable, en majuscules. */
    private fun String.norm() = uppercase().replace(Regex(""), "_").trim(*charArrayOf())

    /** Préfixe d'espèce : nom décomposé (NFD), nettoyé puis normalisé. */
    private fun String.speciesPrefix(): String =
        Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .norm()

    /** Forme exportée débarrassée du préfixe d'espèce, comparable à [resultForm]. */
    fun caseForm(context: Context, dex: Int, form: String): String {
        val prefix = englishName(context, dex)
        if (prefix.isEmpty() || form.isEmpty()) return form
        return form.split(*charArrayOf()).joinToString(".") { it.removePrefix("${prefix}_") }
    }

    fun resultForm(context: Context, r: JSONObject, dex: Int): String =
        if (dex in PATTERN_ONLY_FORMS) ""
        else (if (r.optInt("form_id") > 0)
            (forms ?: assetMap(context, "forms.json").also { forms = it })[r.optInt("form_id")].orEmpty()
        else r.optString("form").takeUnless { it == "null" }.orEmpty())
        .norm().let { f ->
            val p = englishName(context, dex)
            if (p.isEmpty() || !f.startsWith("${p}_")) f else f.removePrefix("${p}_")
        }.let { f ->
            val prefix = englishName(context, dex)
            if (f.isEmpty() || f == prefix || f.matches(Regex("^(NORMAL|FORM_UNSET|UNSET|FEMALE|MALE)$"))) ""
            else f
        }

    fun resultCostume(context: Context, r: JSONObject): String =
        (if (r.optInt("costume_id") > 0)
            (costumes ?: assetMap(context, "costumes.json").also { costumes = it })[r.optInt("costume_id")].orEmpty()
        else r.optString("costume").takeUnless { it == "null" }.orEmpty())
        .norm().let { if (it == "UNSET" || it == "NONE") "" else it }

    /**
     * Verdict d'un résultat de scan :
     *  - [Verdict.New] : aucun spécimen correspondant possédé ;
     *  - [Verdict.Better] : IV du résultat supérieure au meilleur spécimen possédé ([Verdict.Better.best]) ;
     *  - [Verdict.Evolutions] : évolutions listées ([Verdict.Evolutions.evos]) ou améliorables
     *    ([Verdict.Evolutions.upgrades], IV minimale possédée par évolution).
     */
    sealed class Verdict {
        object New : Verdict()
        class Better(val best: Int, val evos: List<Int>, val upgrades: Map<Int, Int>) : Verdict()
        class Evolutions(val evos: List<Int>, val upgrades: Map<Int, Int>) : Verdict()
    }

    /** Retire du verdict les évolutions de [skip] ; null s'il ne reste rien à signaler. */
    fun Verdict.without(skip: Collection<Int>): Verdict? = when {
        skip.isEmpty() -> this
        this is Verdict.Better -> Verdict.Better(best, evos.minus(skip.toSet()), upgrades)
        this is Verdict.Evolutions -> evos.minus(skip.toSet()).let { remaining ->
            if (remaining.isEmpty() && upgrades.isEmpty()) null
            else Verdict.Evolutions(remaining, upgrades)
        }
        else -> this
    }

    /** null = pas d'inventaire, ou rien à signaler. */
    fun verdict(context: Context, r: JSONObject): Verdict? {
        val all = load(context) ?: return null
        val dex = r.optInt("pokemon_id")
        val ivD = r.optDouble("iv_percent")
        val iv = if (ivD.isNaN()) null else ivD.roundToInt()
        val form = resultForm(context, r, dex)
        val costume = resultCostume(context, r)
        val shiny = r.optBoolean("shiny")
        val sex = when (r.optString("gender")) {
            "Male" -> ""
            "Female" -> ""
            else -> ""
        }
        val matching = all.filter {
            it.dex == dex && caseForm(context, dex, it.form) == form && it.costume == costume &&
                it.shiny == shiny && (it.sex.isEmpty() || it.sex == sex)
        }
        if (matching.isEmpty()) return if (iv != null) Verdict.New else null
        // Spécimen marqué manuel : seules les évolutions sont signalées.
        val evos = matching.flatMap { it.evos }.distinct()
        val manual = matching.any { it.manual }
        if (manual) return if (evos.isNotEmpty()) Verdict.Evolutions(evos, emptyMap()) else null
        val upgrades = if (iv == null) emptyMap() else matching
            .flatMap { it.evoIvs.entries }
            .filter { it.key !in evos && iv > it.value }
            .groupBy({ it.key }, { it.value }).mapValues { (_, ivs) -> ivs.min() }
        val base = matching.mapNotNull { it.iv }.maxOrNull()
        return when {
            iv != null && base != null && iv > base -> Verdict.Better(base, evos, upgrades)
            evos.isNotEmpty() || upgrades.isNotEmpty() -> Verdict.Evolutions(evos, upgrades)
            else -> null
        }
    }
}
