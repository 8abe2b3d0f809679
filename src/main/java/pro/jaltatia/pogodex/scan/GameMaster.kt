package pro.jaltatia.pogodex.scan

import android.content.Context
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Catalogue Pokémon statique (assets/gamemaster.json) + calculs de CP/PV à partir de la
 * table CPM, et identification d'une capture d'après nom, bonbon, types, forme, PC, PV et coûts.
 */
object GameMaster {

    class Pokemon(
        val dex: Int,
        val id: String,
        val forme: String?,    // null = pas de forme
        val famille: String,
        val types: List<String>,
        val atk: Int,
        val def: Int,
        val sta: Int,
        val nom: String,
        val bonbon: String,
        val megas: List<String> = emptyList(),  // méga-évolutions
    )

    lateinit var pokemon: List<Pokemon>
    private lateinit var cpm: DoubleArray
    private lateinit var formes: Map<Int, String>   // id de forme → nom
    private lateinit var costumes: Map<Int, String> // id de costume → nom
    // Inverses nom (plain) → id ; les noms partagés par plusieurs ids sont écartés.
    private val costumesByKey by lazy {
        // Id 0 stands for no costume (see costumeName), so it is never reachable by name.
        costumes.filter { it.key != 0 }.entries.groupBy { Txt.plain(it.value) }
            .filterValues { it.size == 1 }.mapValues { it.value[0].key }
    }
    private val formsByKey by lazy {
        // Names shared by several ids are dropped, so a lookup returns null instead of an
        // arbitrary id.
        formes.entries.groupBy { Txt.plain(it.value) }.filterValues { it.size == 1 }
            .mapValues { it.value[0].key }
    }
    private lateinit var genres: Map<Int, String>   // dex → genre
    private var upgrade: Upgrade? = null

    fun load(ctx: Context) {
        // Later calls return right away, and the assets are read only once.
        if (::pokemon.isInitialized) return
        val root = JSONObject(ctx.assets.open("gamemaster.json").bufferedReader().use { it.readText() })
        formes = root.getJSONObject("formes").let { o -> o.keys().asSequence().associate { it.toInt() to o.getString(it) } }
        val cosObj = JSONObject(ctx.assets.open("costumes.json").bufferedReader().use { it.readText() })
        costumes = cosObj.keys().asSequence().associate { it.toInt() to cosObj.getString(it) }
        // Genre par espèce : 1re colonne = dex, dernière = genre (ligne d'en-tête ignorée).
        genres = ctx.assets.open("species.csv").bufferedReader().readLines().drop(1)
            .mapNotNull { line ->
                line.split(",").let { c -> c.getOrNull(0)?.toIntOrNull()?.to(c.last().trim()) }
            }.toMap()
        val arr = root.getJSONArray("cpm")
        cpm = DoubleArray(arr.length()) { arr.getDouble(it) }
        // Without "montee", upgrade stays null. levelsFromCosts then returns null and dustVariants
        // returns an empty list.
        upgrade = root.optJSONObject("montee")?.let { m ->
            // Multiplicateurs obscur/purifié par défaut s'ils sont absents.
            Upgrade(m.ints("poussieres"), m.ints("bonbons"), m.ints("bonbons_l"),
                m.optDouble("obscur_poussieres", 1.2), m.optDouble("obscur_bonbons", 1.2),
                m.optDouble("purifie_poussieres", 0.9), m.optDouble("purifie_bonbons", 0.9))
        }
        val pj = root.getJSONArray("pokemon")
        pokemon = List(pj.length()) { i ->
            val o = pj.getJSONObject(i)
            val types = o.getJSONArray("types")
            Pokemon(o.getInt("dex"), o.getString("id"),
                o.optString("forme").takeIf { it.isNotEmpty() && it != "null" },
                o.optString("famille"), List(types.length()) { types.getString(it) },
                o.getInt("atk"), o.getInt("def"),
                o.getInt("sta"), o.getString("nom"), o.optString("bonbon"),
                o.optJSONArray("megas")?.let { m -> List(m.length()) { idx -> m.getString(idx) } }
                    ?: emptyList())
        }
    }

    private fun JSONObject.ints(k: String) = getJSONArray(k).let { a ->
        IntArray(a.length()) { a.getInt(it) }
    }

    fun formName(id: Int?): String? = id?.let { formes[it] }
    /** ID de forme pour un nom saisi (plain, au moins 5 caractères). */
    fun formIdByName(name: String): Int? = Txt.plain(name).takeIf { it.length >= 5 }?.let { formsByKey[it] }
    fun costumeIdByName(name: String): Int? = Txt.plain(name).takeIf { it.length >= 5 }?.let { costumesByKey[it] }

    /** Nombre de formes distinctes connues pour ce dex. */
    fun formCount(dex: Int) = pokemon.filter { it.dex == dex }.mapNotNull { it.forme }.distinct().size

    /** Forme *_NORMAL du dex, s'il y en a une. */
    fun normalForm(dex: Int): String? =
        pokemon.firstOrNull { it.dex == dex && it.forme?.endsWith("_NORMAL") == true }?.forme

    fun formIdOf(forme: String?): Int? = forme?.let { f -> formes.entries.find { it.value == f }?.key }

    /** Genre d'une espèce d'après species.csv ; null si absent. */
    fun genderOf(dex: Int?): String? = dex?.let { genres[it] }

    /** Nom du costume (null si aucun ou id 0). */
    fun costumeName(id: Int?): String? =
        id?.takeIf { it != 0 }?.let { costumes[it] }

    class Identity(
        val dex: Int?, val nom: String?, val forme: String?,
        val methode: String?, val pcOk: Boolean?,
        /** Niveau lu, ou déduit quand un seul niveau reste compatible. */
        val niveau: Double?,
        /** Types communs à tous les candidats (null s'ils diffèrent). */
        val types: List<String>? = null,
        /** PC/PV compatibles avec au moins un candidat (null si non vérifié). */
        val coherent: Boolean? = null,
        /** Le niveau a été déduit et non lu. */
        val niveauDeduit: Boolean = false,
        /** États de coût plausibles (au niveau retenu s'il est connu). */
        val costStates: Set<CostState> = emptySet(),
    )

    /** Coûts de montée par niveau et multiplicateurs obscur/purifié. */
    private class Upgrade(
        val dust: IntArray,       // indexé par niveau - 1
        val candy: IntArray,      // indexé par niveau - 1
        val xl: IntArray,         // indexé par niveau - 40
        val shadowDust: Double, val shadowCandy: Double,
        val purifiedDust: Double, val purifiedCandy: Double,
    )

    /** Niveaux compatibles avec un coût de montée, et les états de coût possibles. */
    class CostLevels(
        val levels: List<Double>,
        val states: Set<CostState>,
        /** Niveau → états plausibles. */
        val byLevel: Map<Double, Set<CostState>> = emptyMap(),
    )

    enum class CostState { NORMAL, CHANCEUX, OBSCUR, PURIFIE, CHANCEUX_PURIFIE }

    /** Coûts combinés → niveaux compatibles ; si les bonbons n'en laissent aucun, on retombe
     *  sur les poussières seules. */
    fun levelsFromCosts(dust: Int?, candy: Int?): CostLevels? {
        val res = levelsFromCosts0(dust, candy)
        // A misread candy count shouldn't wipe out a dust match, so when candy leaves no level,
        // dust is tried alone. A null result (no table, or no dust) is returned unchanged.
        return if (candy != null && res != null && res.levels.isEmpty()) levelsFromCosts0(dust, null) else res
    }

    /** Prix de poussière de la table qui ne diffèrent du prix lu que d'un chiffre. */
    fun dustVariants(dust: Int): List<Int> {
        val u = upgrade ?: return emptyList()
        val s = dust.toString()
        // These multipliers mirror the five CostState cases in levelsFromCosts0. A candidate is
        // kept only if it has the same number of digits and differs in exactly one position. For
        // example, if the table holds 2500 and 3500 is read, 2500 is returned.
        return u.dust.flatMap { r -> listOf(1.0, 0.5, u.shadowDust, u.purifiedDust, u.purifiedDust * 0.5)
            .map { Math.round(r * it).toInt() } }
            .distinct().filter { it != dust && it.toString().length == s.length &&
                it.toString().indices.count { i -> it.toString()[i] != s[i] } == 1 }
    }

    private fun levelsFromCosts0(dust: Int?, candy: Int?): CostLevels? {
        val u = upgrade ?: return null
        if (dust == null || dust <= 0) return null
        val hits = allLevels.mapNotNull { L ->
            val idx = L.toInt() - 1
            val dBase = u.dust.getOrNull(idx) ?: return@mapNotNull null
            // From level 40 on, candy comes from the XL table, indexed by the integer part minus
            // 40, so 40.0 and 40.5 share entry 0. Dust is indexed the same way from 1, so L and L
            // + 0.5 always cost the same.
            val cBase = if (L >= 40) u.xl.getOrNull(L.toInt() - 40) else u.candy.getOrNull(idx)
            val states = listOf(
                CostState.NORMAL to (1.0 to 1.0),
                CostState.CHANCEUX to (0.5 to 1.0),
                CostState.OBSCUR to (u.shadowDust to u.shadowCandy),
                CostState.PURIFIE to (u.purifiedDust to u.purifiedCandy),
                CostState.CHANCEUX_PURIFIE to (u.purifiedDust * 0.5 to u.purifiedCandy),
            ).filter { (_, m) ->
                Math.round(dBase * m.first).toInt() == dust &&
                (candy == null || cBase == null || ceil(cBase * m.second - 1e-9).toInt() == candy)
            }.map { it.first }
            if (states.isNotEmpty()) L to states else null
        }
        return CostLevels(hits.map { it.first }, hits.flatMap { it.second }.toSet(),
            hits.associate { it.first to it.second.toSet() })
    }

    private val allLevels = (2..99).map { it / 2.0 } // 1.0 .. 49.5

    /** CP pour des IV (atk, def, sta) à un niveau donné (minimum 10). */
    fun cp(p: Pokemon, ivs: List<Int>, level: Double): Int? {
        val m = cpmOf(level) ?: return null
        // Worked example: base stats plus IVs of 115/115/115 at multiplier 0.5 give 115 × 115 ×
        // 0.25 / 10 = 330.6, which floors to 330. Results below 10 are raised to 10.
        return max(10, floor((p.atk + ivs[0]) * sqrt((p.def + ivs[1]).toDouble()) *
                sqrt((p.sta + ivs[2]).toDouble()) * m * m / 10).toInt())
    }

    /** Niveau entier : valeur de la table ; demi-niveau : moyenne quadratique des voisins. */
    private fun cpmOf(level: Double): Double? {
        val lv = level.toInt()
        if (lv !in 1..cpm.size) return null
        // Half levels use the quadratic mean of the two neighbouring entries. For example, 1.5
        // gives sqrt((cpm[0]² + cpm[1]²) / 2). A level below 1 returns null, and so does any level
        // above the last table entry, including the half level just after it.
        return if (level == lv.toDouble()) cpm[lv - 1]
        else if (lv < cpm.size) sqrt((cpm[lv - 1] * cpm[lv - 1] + cpm[lv] * cpm[lv]) / 2) else null
    }

    /** PV pour un IV d'endurance à un niveau donné (minimum 10). */
    fun hp(p: Pokemon, iv: Int, level: Double): Int? =
        cpmOf(level)?.let { m -> max(10, floor((p.sta + iv) * m).toInt()) }

    /** Combinaison d'IV à un niveau, écrite « atk/def/sta@niveau ». */
    data class Combo(val atk: Int, val def: Int, val sta: Int, val level: Double) {
        val ivs: List<Int> get() = listOf(atk, def, sta)
        /**
         * Worked example: 10/10/10 gives 30 × 100 / 45 = 66.7, which rounds to 67, and 15/15/15
         * gives 100.
         */
        val pct: Int get() = Math.round((atk + def + sta) * 100 / 45.0).toInt()
        override fun toString() = "$atk/$def/$sta@$level"
        companion object {
            /** Inverse de toString(). */
            fun parse(s: String): Combo? =
                Regex("""^(\d+)/(\d+)/(\d+)@([\d.]+)$""").find(s)?.groupValues?.let { g ->
                    Combo(g[1].toInt(), g[2].toInt(), g[3].toInt(), g[4].toDouble())
                }
        }
    }

    /** Niveaux où le PC et/ou les PV max sont atteignables avec des IV entre 0 et 15. */
    fun levelsFor(p: Pokemon, pc: Int?, pvMax: Int?, levels: List<Double>): List<Double> =
        levels.filter { L ->
            if (pc != null) {
                val lo = cp(p, listOf(0, 0, 0), L) ?: return@filter false
                // lo was found at this level, so hi is never null here and the 0 fallback doesn't
                // matter.
                val hi = cp(p, listOf(15, 15, 15), L) ?: 0
                if (pc !in lo..hi) return@filter false
            }
            pvMax == null || pvMax in (hp(p, 0, L) ?: 0)..(hp(p, 15, L) ?: 0)
        }

    /** Toutes les combinaisons d'IV donnant exactement ce PC et ces PV max. */
    fun ivCombos(p: Pokemon, pc: Int, pvMax: Int, levels: List<Double>): List<Combo> {
        val res = mutableListOf<Combo>()
        for (L in levels) {
            // HP depends only on stamina, so it is filtered first. The CP loop then runs 256 ×
            // |stas| times instead of 4096.
            val stas = (0..15).filter { hp(p, it, L) == pvMax }
            if (stas.isEmpty()) continue
            for (a in 0 until 16) for (d in 0 until 16) for (s in stas)
                if (cp(p, listOf(a, d, s), L) == pc) res.add(Combo(a, d, s, L))
        }
        return res
    }

    /** Entrée du dex pour cette forme, sinon celle sans forme, sinon la première du dex. */
    fun pokemonOf(dex: Int, forme: String?): Pokemon? =
        pokemon.firstOrNull { it.dex == dex && it.forme == forme }
            ?: pokemon.firstOrNull { it.dex == dex && it.forme == null }
            ?: pokemon.firstOrNull { it.dex == dex }

    /** Nombres obtenus en remplaçant un chiffre par un chiffre qui lui ressemble. */
    fun ocrVariants(n: Int): List<Int> {
        // '8' has two lookalikes. For 183 the results are 188, 133, 103 and 783. Results starting
        // with 0 are dropped, and n itself is never included.
        val swaps = mapOf('3' to "8", '8' to "30", '1' to "7", '7' to "1", '0' to "8")
        val s = n.toString()
        return s.indices.flatMap { i ->
            (swaps[s[i]] ?: "").map { c -> s.substring(0, i) + c + s.substring(i + 1) }
        }.filter { !it.startsWith("0") }.mapNotNull { it.toIntOrNull() }.distinct()
    }

    /** Clé indépendante de l'ordre des mots : mots en plain, triés et collés. */
    private fun wordsKey(t: String?): String =
        (t ?: "").split(" ").map { Txt.plain(it) }.filter { it.isNotEmpty() }.sorted().joinToString("")

    /** Similarité 0..1 fondée sur la distance de Levenshtein. */
    private fun ratio(a: String, b: String): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        // Single-row Levenshtein: diag keeps the previous row's value at j-1 before it is
        // overwritten. "abc" against "abd" has distance 1, which gives 1 - 1/3 ≈ 0.67.
        val row = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var diag = row[0]
            row[0] = i
            for (j in 1..b.length) {
                val up = row[j]
                row[j] = min(min(up + 1, row[j - 1] + 1), diag + if (a[i - 1] == b[j - 1]) 0 else 1)
                diag = up
            }
        }
        return 1.0 - row[b.length].toDouble() / max(a.length, b.length)
    }

    private fun closest(key: String, keys: Set<String>, cutoff: Double): String? =
        keys.maxByOrNull { ratio(key, it) }?.takeIf { ratio(key, it) >= cutoff }

    private fun byName(name: String?): List<Pokemon> {
        val key = wordsKey(name)
        // Keys shorter than 3 characters match nothing, so stray OCR fragments aren't forced onto
        // a name.
        if (key.length < 3) return emptyList()
        // With the 0.85 cutoff, a 7-letter key with one wrong letter scores about 0.857 and
        // passes, while two wrong letters fail. Every entry sharing the best key is returned, so
        // several forms of one species can come back.
        val best = closest(key, pokemon.map { wordsKey(it.nom) }.toSet(), 0.85) ?: return emptyList()
        return pokemon.filter { wordsKey(it.nom) == best }
    }

    fun dexByName(name: String?): Int? = byName(name).map { it.dex }.distinct().singleOrNull()

    private fun byCandy(candy: String?): List<Pokemon> {
        val key = Txt.plain(candy ?: "")
        if (key.length < 3) return emptyList()
        val best = closest(key, pokemon.filter { it.bonbon.isNotEmpty() }.map { Txt.plain(it.bonbon) }.toSet(), 0.8)
            ?: return emptyList()
        return pokemon.filter { Txt.plain(it.bonbon) == best }
    }

    /** Identifie une capture : forme, puis nom, puis bonbon, puis types ; affiné par types,
     *  PC, PV, IV et coûts. */
    fun identify(nom: String?, bonbon: String?, types: List<String>?, formId: Int?, pc: Int?,
                 ivs: List<Int>?, niveau: Double?, dust: Int? = null, candy: Int? = null,
                 pvMax: Int? = null): Identity {
        var list: List<Pokemon> = emptyList()
        val fname = formName(formId)
        var methode: String? = null
        if (fname != null) {
            list = pokemon.filter { it.forme == fname }
            methode = "formID"
        }
        // The sources are tried in order (form id, name, candy, then all entries when types are
        // known). The first non-empty one wins, and methode records which one it was.
        if (list.isEmpty()) {
            list = byName(nom)
            methode = "nom"
        }
        if (list.isEmpty()) {
            list = byCandy(bonbon)
            methode = "bonbon"
        }
        if (list.isEmpty() && !types.isNullOrEmpty()) {
            list = pokemon
            methode = "types"
        }
        if (list.isEmpty()) return Identity(null, null, null, null, null, niveau)
        // A form id already fixes the types. The type filter is applied only if it leaves at least
        // one entry.
        if (!types.isNullOrEmpty() && methode != "formID") {
            val wanted = types.map { Txt.plain(it) }.toSet()
            list.filter { p -> p.types.map { Txt.plain(it) }.toSet() == wanted }
                .takeIf { it.isNotEmpty() }?.let { list = it }
        }
        val costs = levelsFromCosts(dust, candy)
        val levels = costs?.levels?.takeIf { it.isNotEmpty() }
        var coherent: Boolean? = null
        var deduit = false
        var level = niveau
        if (pc != null || pvMax != null) {
            // A read level is allowed to be off by half a level either way.
            val candidates = if (niveau != null) listOf(niveau - 0.5, niveau, niveau + 0.5) else levels
            if (candidates != null) {
                val ok = list.associateWith { levelsFor(it, pc, pvMax, candidates) }.filterValues { it.isNotEmpty() }
                coherent = ok.isNotEmpty()
                if (ok.isNotEmpty()) {
                    // When IVs are known, the list is narrowed by the exact CP test below instead.
                    if (ivs == null) list = ok.keys.toList()
                    val found = ok.values.flatten().distinct()
                    // The level is deduced only when nothing was read and exactly one level fits
                    // across all candidates.
                    if (niveau == null && ivs == null && found.size == 1) {
                        level = found[0]
                        deduit = true
                    }
                }
            }
        }
        var pcOk: Boolean? = null
        if (pc != null && ivs != null) {
            val tried = if (niveau != null) listOf(niveau, niveau + 0.5, niveau - 0.5)
                else levels ?: (2..110).map { it / 2.0 }
            val hits = list.flatMap { p -> tried.filter { cp(p, ivs, it) == pc }.map { p to it } }
            pcOk = hits.isNotEmpty()
            if (hits.isNotEmpty()) {
                list = hits.map { it.first }.distinct()
                if (niveau == null && hits.map { it.second }.distinct().size == 1) { level = hits[0].second; deduit = true }
            } else if (niveau != null) {
                // Aucun candidat exact : on garde celui dont le CP est le plus proche.
                list = listOf(list.minBy { abs((cp(it, ivs, niveau) ?: 0) - pc) })
            }
        }
        // A types-only search is accepted only when it settles on a single dex number.
        if (methode == "types" && list.map { it.dex }.distinct().size != 1) {
            return Identity(null, null, null, null, null, niveau)
        }
        val first = list[0]
        val forme = list.mapNotNull { it.forme }.distinct().singleOrNull()
        val how = if (list.map { it.dex }.distinct().size > 1) "$methode (ambigu)" else methode
        val commonTypes = list.map { it.types }.distinct().singleOrNull()
        // States at the kept level are preferred. Otherwise the union over all matching levels is
        // used.
        val states = level?.let { costs?.byLevel?.get(it) } ?: costs?.states ?: emptySet()
        return Identity(first.dex, first.nom, forme, how, pcOk, level, commonTypes, coherent, deduit, states)
    }

}
