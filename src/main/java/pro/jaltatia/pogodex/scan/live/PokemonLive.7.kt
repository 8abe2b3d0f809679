package pro.jaltatia.pogodex.scan.live

import org.json.JSONArray
import org.json.JSONObject
import pro.jaltatia.pogodex.scan.GameMaster
import pro.jaltatia.pogodex.scan.ScanStats

// Works out IV combinations, level and cost corrections, and the chips shown on a
// live Pokemon banner.
class PokemonLive(pokemod: Boolean, formIdExpected: Boolean) {
    private val pokemod: Boolean = pokemod

    private val formIdExpected: Boolean = formIdExpected

    // Espèces à deux mégas (X et Y).
    private val MEGA_XY: Set<Int> = setOf(6, 26, 150)

    /**
     * Moteur IV : intersecte les combos des niveaux encore possibles (niveau
     * direct si on l'a, sinon les niveaux du coût de recharge, ou [50, 51] si
     * niveau max), puis resserre par l'empreinte (genre/poids/taille) via
     * [known]. Ne touche pas des ivs lus à l'écran (ivs_calcules les distingue).
     */
    private fun computeIvs(json: JSONObject, pc: Int?) {
        // Returns only when ivs were read on screen: present, non-null and not flagged
        // ivs_calcules. Computed ivs are recomputed on every call.
        if (json.has("ivs") && !json.isNull("ivs") && !json.optBoolean("ivs_calcules")) return
        val pvMax = intOf(json, "pv_max")
        // Identité (espèce, forme) → sa fiche dans le GM.
        val ident = identity(json, pc)
        val pokemon = ident.dex?.let { GameMaster.pokemonOf(it, ident.forme) }
        // Niveau : direct si connu et non déduit, sinon les niveaux des coûts de
        // recharge, sinon 50/51 si niveau max.
        var niveauDirect = if (json.has("niveau") && !json.isNull("niveau")
            && !json.optBoolean("niveau_deduit")) json.optDouble("niveau") else null
        // Order of precedence: a level read directly, then the levels matching both power-up
        // costs, then 50 and 51 when niveau_max is set. A deduced level is ignored here, so an
        // earlier guess cannot narrow the search.
        var niveaux = niveauDirect?.let { listOf(it) }
            ?: GameMaster.levelsFromCosts(intOf(json, "cout_recharge_poussieres"),
                intOf(json, "cout_recharge_bonbons"))?.levels?.takeIf { it.isNotEmpty() }
            ?: if (json.optBoolean("niveau_max")) listOf(50.0, 51.0) else null
        // Any missing input stops here and leaves the existing iv_combos and ivs untouched.
        if (pokemon == null || pc == null || pvMax == null || niveaux == null) return
        // Chanceux fixe les 3 stats à 12–15 : écarter tout combo où une stat
        // est en dessous.
        val plancher = if (json.optBoolean("chanceux")) 12 else 0
        var combos = GameMaster.ivCombos(pokemon, pc, pvMax, niveaux)
            .filter { minOf(it.atk, minOf(it.def, it.sta)) >= plancher }
        // Aucun combo sans niveau lu : le coût en poussières lu par l'OCR est
        // peut-être faux. Si une seule variante donne des combos, on la retient
        // et l'ancienne valeur est gardée dans poussieres_corrigees.
        val dpOte = intOf(json, "cout_recharge_poussieres")
        // The dust correction runs only when the level was not read directly, because a read level
        // makes the dust cost irrelevant.
        if (combos.isEmpty() && niveauDirect == null && dpOte != null) {
            val candidates = GameMaster.dustVariants(dpOte).mapNotNull { cand ->
                val nv = GameMaster.levelsFromCosts(cand, null)?.levels
                    ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val c = GameMaster.ivCombos(pokemon, pc, pvMax, nv)
                    .filter { minOf(it.atk, minOf(it.def, it.sta)) >= plancher }
                if (c.isNotEmpty()) cand to c else null
            }
            // More than one working variant is treated as ambiguous, and nothing is corrected.
            val corrige = candidates.singleOrNull()
            if (corrige != null) {
                val (cand, c) = corrige
                combos = c
                // poussieres_corrigees keeps the value first read, so the stat counts each Pokemon
                // once.
                if (!json.has("poussieres_corrigees")) // ne compte que si le champ n'était pas déjà là
                    ScanStats.inc("poussieres_corrigees")
                json.put("cout_recharge_poussieres", cand)
                    .put("poussieres_corrigees", dpOte)
            }
        }
        // Empreinte (genre, poids, taille) : une fiche connue resserre les
        // combos, sans jamais les vider.
        val poids = json.optDouble("poids_kg").takeUnless { it.isNaN() }
        val taille = json.optDouble("taille_m").takeUnless { it.isNaN() }
        val profile = known.match(ident.dex,
            if (json.isNull("genre")) null else json.optString("genre"),
            poids, taille, null)
        // The profile filter applies only if at least one combo survives it. An empty intersection
        // keeps the wider list.
        profile?.combos?.let { loot -> combos.filter { it.ivs in loot }
            .takeIf { it.isNotEmpty() }?.let { combos = it } }
        // Fiche aux IV connus : on ne garde que ce combo s'il figure parmi les candidats.
        profile?.ivs?.let { iv -> combos.filter { it.ivs == iv }
            .takeIf { it.isNotEmpty() }?.let { combos = it } }
        // Aucun combo cohérent : on n'invente rien.
        if (combos.isEmpty()) {
            // With no iv_combos, ivChip returns null and the IV chip disappears.
            json.remove("iv_combos")
            return
        }
        json.put("iv_combos", JSONArray(combos.map { it.toString() }))
            .put("ivs_calcules", true)
        // Combos can differ only by level and still share one IV triple. In that case they all
        // share one pct, so combos[0] is representative.
        val distinct = combos.map { it.ivs }.distinct().singleOrNull()
        if (distinct != null) {
            // IV uniques : certitude.
            if (!json.has("ivs") || json.isNull("ivs"))
                ScanStats.inc("ivs_calcules")
            json.put("ivs", JSONArray(distinct)).put("iv_pct", combos[0].pct)
            // Stale range keys are removed so that ivChip cannot mix an exact value with an old
            // range.
            json.remove("iv_pct_min"); json.remove("iv_pct_max")
        } else {
            // Plusieurs IV possibles : plage de pourcentages.
            json.remove("ivs")
            json.remove("iv_pct")
            json.put("iv_pct_min", combos.minOf { it.pct })
                .put("iv_pct_max", combos.maxOf { it.pct })
        }
        // Niveau unique parmi les combos : posé comme déduit.
        combos.map { it.level }.distinct().singleOrNull()?.let { niveau ->
            if (!json.has("niveau") || json.isNull("niveau") || json.optBoolean("niveau_deduit"))
                json.put("niveau", niveau).put("niveau_deduit", true)
        }
    }

    /**
     * Vérification de cohérence. PV max incohérents : on cherche une variante
     * OCR qui rend l'identité cohérente. Puis niveau déduit si absent, et
     * qualité (chanceux, obscur, purifié) déduite des coûts quand un seul état
     * les explique.
     */
    private fun checkCosts(json: JSONObject, pc: Int?) {
        val pvMax = intOf(json, "pv_max")
        // pv_corrige marks a correction already done, so the value is never corrected twice.
        if (pvMax != null && !json.has("pv_corrige")) {
            val coh0 = identity(json, pc).coherent
            if (coh0 == false) {
                // Garde d'unicité : on n'écrit QUE si UNE seule variante rend
                // l'identité cohérente. S'il y en a plusieurs, on ne corrige pas.
                val trouvee = GameMaster.ocrVariants(pvMax)
                    .singleOrNull { identity(json, pc, it).coherent == true }
                if (trouvee != null) {
                    // pv follows pv_max only when the two were equal, that is, at full health.
                    if (intOf(json, "pv") == pvMax) json.put("pv", trouvee)
                    json.put("pv_max", trouvee).put("pv_corrige", pvMax) // ancienne valeur gardée dans pv_corrige
                    ScanStats.inc("pv_corriges")
                }
            }
        }
        // Niveau affiché absent : un identité cohérente en donne un à poser.
        val id = identity(json, pc)
        if (id.niveauDeduit && (!json.has("niveau") || json.isNull("niveau")))
            json.put("niveau", id.niveau).put("niveau_deduit", true)
        // The early return also skips the CHANCEUX deduction below.
        if (json.optString("obscur_purifie") == "obscur")
            return // déjà obscur : rien à déduire
        // Qualité déduite des coûts : seulement si un seul état les explique.
        when (id.costStates.singleOrNull()) {
            GameMaster.CostState.CHANCEUX -> json.put("chanceux", true)
            GameMaster.CostState.OBSCUR -> if (!json.has("obscur_purifie")) json.put("obscur_purifie", "obscur")
            GameMaster.CostState.PURIFIE -> if (!json.has("obscur_purifie")) json.put("obscur_purifie", "purifie")
            GameMaster.CostState.CHANCEUX_PURIFIE -> {
                json.put("chanceux", true)
                if (!json.has("obscur_purifie")) json.put("obscur_purifie", "purifie")
            }
            else -> {}
        }
    }

    private fun ivChip(json: JSONObject): Pair<String, LiveBanner.Chip>? {
        // A missing iv_combos array means nothing was computed, and no IV chip is shown.
        val n = json.optJSONArray("iv_combos")?.length() ?: return null
        // IV certains : pourcentage exact ; sinon plage et nombre de combos.
        if (json.has("ivs") && !json.isNull("ivs"))
            return "IV ${json.optInt("iv_pct")} %" to LiveBanner.Chip.FOUND
        val mn = json.optInt("iv_pct_min"); val mx = json.optInt("iv_pct_max")
        // For example, min 82 and max 82 with 3 combos gives "IV 82 % (3)". Min 80 and max 91
        // gives "IV 80–91 % (3)".
        val plage = if (mn == mx) "IV $mn" else "IV $mn–$mx"
        return "$plage % ($n)" to LiveBanner.Chip.PENDING
    }

    /** Espèce à méga X/Y (dex dans [MEGA_XY]) ou énergie Y lue. */
    private fun megaXY(json: JSONObject, pc: Int?): Boolean {
        val dex = identity(json, pc).dex
        // A present mega_energie_y key counts for any species, even when its value is null.
        return (dex != null && dex in MEGA_XY) || json.has("mega_energie_y")
    }

    /** L'espèce a au moins une méga au GM. */
    private fun megaPossible(json: JSONObject, pc: Int?): Boolean {
        val id = identity(json, pc)
        val dex = id.dex ?: return false
        // Comparing with true turns an unknown form into false.
        return GameMaster.pokemonOf(dex, id.forme)?.megas?.isNotEmpty() == true
    }

    /** Espèce + suffixe ♂/♀. */
    private fun speciesChip(json: JSONObject, pc: Int?): Pair<String, LiveBanner.Chip> {
        // An empty name still yields a chip, possibly showing only the gender sign.
        val nom = identity(json, pc).nom ?: strOf(json, "nom_affiche") ?: ""
        val suffixe = when (json.optString("genre")) { "male" -> " ♂"; "femelle" -> " ♀"; else -> "" }
        return ("$nom$suffixe") to LiveBanner.Chip.FIXED
    }

    /** Clé présente et non nulle, tableau non vide, texte non vide. */
    private fun isFound(json: JSONObject, key: String): Boolean {
        if (!json.has(key) || json.isNull(key)) return false
        val v = json.opt(key)
        if (v is JSONArray && v.length() == 0) return false
        // Numbers and objects pass through their text form, so only an empty string fails here.
        return json.optString(key).isNotEmpty()
    }

    private fun fixedChip(label: String, found: Boolean) =
        label to (if (found) LiveBanner.Chip.FIXED else LiveBanner.Chip.MISSING)
    private fun foundChip(label: String, found: Boolean) =
        label to (if (found) LiveBanner.Chip.FOUND else LiveBanner.Chip.MISSING)

    private fun chipsOf(
        json: JSONObject,
        pc: Int?,
        pcConfirmed: Boolean,
    ): List<Pair<String, LiveBanner.Chip>> = listOf(
        // 0 · form_id (si attendu)
        if (!formIdExpected) null else fixedChip("formID", isFound(json, "form_id") || json.optBoolean("form_absent")),
        // 1 · Nom
        fixedChip("Nom", isFound(json, "nom_affiche")),
        // 2 · IV (Pokémod uniquement)
        if (pokemod) fixedChip("IV", isFound(json, "ivs")) else null,
        // 3 · Sexe (♂/♀ — via genre, ou asexué)
        fixedChip("♂/♀", isFound(json, "genre") || json.optBoolean("genre_asexue")),
        // 4 · Poids
        fixedChip("Poids", isFound(json, "poids_kg")),
        // 5 · Taille
        fixedChip("Taille", isFound(json, "taille_m")),
        // 6 · Types
        fixedChip("Types", isFound(json, "types")),
        // 7 · Capture (« Capturé »)
        fixedChip("Capture", isFound(json, "date")),
        // 8 · PC — manquant, confirmé ou en attente
        "PC" to when {
            // A missing PC outranks pcConfirmed.
            pc == null -> LiveBanner.Chip.MISSING
            pcConfirmed -> LiveBanner.Chip.FOUND
            else -> LiveBanner.Chip.PENDING
        },
        // 9 · Niveau (Pokémod, ou si lu)
        foundChip("Niveau", isFound(json, "niveau")).takeIf { pokemod || isFound(json, "niveau") },
        // 10 · IV calculés (hors Pokémod)
        ivChip(json).takeIf { !pokemod },
        // 11 · PV
        foundChip("PV", isFound(json, "pv_max")),
        // 12 · Recharge (coût en poussières, sauf niveau max)
        foundChip("Recharge", isFound(json, "cout_recharge_poussieres"))
            .takeIf { !json.optBoolean("niveau_max") },
        // 13 · Attaques
        foundChip("Attaques", isFound(json, "attaque_rapide")),
        // 14–15 · Obscur / Purifié
        ("Obscur" to LiveBanner.Chip.FOUND)
            .takeIf { json.optString("obscur_purifie") == "obscur" },
        ("Purifié" to LiveBanner.Chip.FOUND)
            .takeIf { json.optString("obscur_purifie") == "purifie" },
        // 16 · Chanceux
        ("Chanceux" to LiveBanner.Chip.FOUND).takeIf { json.optBoolean("chanceux") },
        // 17 · Meilleur ami
        ("Meilleur ami" to LiveBanner.Chip.FOUND).takeIf { json.optBoolean("meilleur_ami") },
        // 18 · Chromatique
        ("Chromatique" to LiveBanner.Chip.FOUND).takeIf { json.optBoolean("chromatique") },
        // 19 · Fond (nom abrégé au-delà de 22 caractères)
        strOf(json, "fond_nom")?.let {
            // The result is at most 22 characters: 21 kept plus the ellipsis. A 30-character name
            // becomes 21 characters followed by "…".
            val c = if (it.length > 22) it.take(21) + "…" else it
            ("Fond $c") to LiveBanner.Chip.FOUND
        },
        // 20–21 · Bonbons + Bonbons L
        foundChip("Bonbons", isFound(json, "bonbons_nb")),
        foundChip("Bonbons L", isFound(json, "bonbons_l_nb")),
        // 22–24 · Méga X et Y pour les espèces à deux mégas, sinon Méga si
        // l'énergie est lue ou si l'espèce a une méga.
        foundChip("Méga X", isFound(json, "mega_energie")).takeIf { megaXY(json, pc) },
        foundChip("Méga Y", isFound(json, "mega_energie_y")).takeIf { megaXY(json, pc) },
        foundChip("Méga", isFound(json, "mega_energie"))
            .takeIf { !megaXY(json, pc) && (isFound(json, "mega_energie") || megaPossible(json, pc)) },
    ).filterNotNull()
}
