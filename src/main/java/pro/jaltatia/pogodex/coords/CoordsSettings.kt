package pro.jaltatia.pogodex.coords

import android.content.Context
import pro.jaltatia.pogodex.overlay.HubBubble

object CoordsSettings {
    private const val PREFS = "coords"

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun token(c: Context): String? = prefs(c).getString("token", null) // stocké tel quel (jwt)
    // Uniquement les «chasseurs de chromatiques» (défaut : oui)
    fun shinyOnly(c: Context): Boolean = prefs(c).getBoolean("shinyOnly", true)
    // Gibier à forte valeur
    fun iv100(c: Context): Boolean = prefs(c).getBoolean("iv100", true)
    // Mode chasse aux costumés uniquement (défaut : non)
    fun costumeOnly(c: Context): Boolean = prefs(c).getBoolean("costumeOnly", false)
    // Mode chasse aux 100% uniquement (défaut : non)
    fun iv100Only(c: Context): Boolean = prefs(c).getBoolean("iv100Only", false)
    fun setIv100Only(c: Context, on: Boolean) = prefs(c).edit().putBoolean("iv100Only", on).apply()
    // Bouton Moonani dans le menu (défaut : oui).
    fun moonani(c: Context): Boolean = prefs(c).getBoolean("moonani", true)
    fun setMoonani(c: Context, on: Boolean) = prefs(c).edit().putBoolean("moonani", on).apply()
    // Bouton PogoCoordinates dans le menu (défaut : oui).
    fun pogocoordinates(c: Context): Boolean = prefs(c).getBoolean("pogocoordinates", true)
    fun setPogocoordinates(c: Context, on: Boolean) = prefs(c).edit().putBoolean("pogocoordinates", on).apply()
    // Le jeton PogoCoordinates, s'il sert effectivement à quelque chose.
    fun spawnToken(c: Context): String? = if (pogocoordinates(c)) token(c) else null
    /** Au moins une source de spawns est disponible. */
    fun spawnsAvailable(c: Context): Boolean = spawnToken(c) != null || moonani(c)
    // Vue « Manquants » (défaut : non)
    fun pickMissingView(c: Context): Boolean = prefs(c).getBoolean("pickMissingView", false)
    fun setPickMissingView(c: Context, on: Boolean) = prefs(c).edit().putBoolean("pickMissingView", on).apply()
    // Trier du plus proche au plus loin
    fun byDistance(c: Context): Boolean = prefs(c).getBoolean("byDistance", false)
    // Manquants uniquement (défaut : oui)
    fun missingOnly(c: Context): Boolean = prefs(c).getBoolean("missingOnly", true)
    // Téléportation (défaut : non)
    fun teleport(c: Context): Boolean = prefs(c).getBoolean("teleport", false)
    // Vibration (défaut : non)
    fun vibrate(c: Context): Boolean = prefs(c).getBoolean("vibrate", false)
    // Alerte légendaires (défaut : non)
    fun legendAlert(c: Context): Boolean = prefs(c).getBoolean("legendAlert", false)
    // Mode d'affichage du panneau
    fun panelMode(c: Context): String? = prefs(c).getString("panelMode", null)
    fun setPanelMode(c: Context, mode: String?) {
        // A null mode removes the key, so panelMode() then returns null.
        prefs(c).edit().putString("panelMode", mode).apply()
    }
    // Raccourcis du panneau
    val HUB_ENTRIES = listOf("gyms", "stamps", "news", "coords", "scanner")
    // Le scanner démarre éteint, les autres raccourcis démarrent allumés ;
    // une clé inconnue reste toujours visible
    fun hubEntry(c: Context, key: String): Boolean =
        key !in HUB_ENTRIES || prefs(c).getBoolean("hub_$key", key != "scanner")
    fun setHubEntry(c: Context, key: String, on: Boolean) {
        if (key in HUB_ENTRIES) prefs(c).edit().putBoolean("hub_$key", on).apply()
    }

    /** Dex voulus, chromatiques ou normaux (null si absent ou illisible). */
    fun wanted(c: Context, shiny: Boolean): List<Int>? = runCatching {
        val p = prefs(c)
        // This return leaves wanted() itself with null, since runCatching is inline; other parse
        // errors also give null through getOrNull.
        val raw = p.getString("wanted", null) ?: return null
        val arr = org.json.JSONObject(raw).optJSONArray(if (shiny) "shiny" else "normal") ?: return null
        (0 until arr.length()).map { arr.getInt(it) }
    }.getOrNull()

    /** Ancêtres voulus, chromatiques ou normaux (null si absent ou illisible). */
    fun wantedAncestors(c: Context, shiny: Boolean): List<Int>? = runCatching {
        val raw = prefs(c).getString("wanted", null) ?: return null
        val anc = org.json.JSONObject(raw).optJSONObject("ancestors") ?: return null
        val arr = anc.optJSONArray(if (shiny) "shiny" else "normal") ?: return null
        (0 until arr.length()).map { arr.getInt(it) }
    }.getOrNull()

    /** Exige « Manquants uniquement ». Suit la clé `allMissing` si elle existe,
     *  sinon vrai tant qu'aucun choix n'est coché. */
    fun allMissing(c: Context): Boolean {
        if (!missingOnly(c)) return false
        val p = prefs(c)
        // An explicit "allMissing" value wins; without one, true only while no pick is saved.
        return if (p.contains("allMissing")) p.getBoolean("allMissing", true)
               else picks(c).isEmpty()
    }

    /** Bascule « Scan tous les manquants ». */
    fun setAllMissing(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("allMissing", on).apply()
    }

    /** Dex écartés des manquants, stockés séparés par des virgules. */
    fun missingSkip(c: Context): Set<Int> {
        val raw = prefs(c).getString("missingSkip", null) ?: return emptySet()
        // Non-numeric pieces are ignored, so an empty string gives an empty set.
        return raw.split(',').mapNotNull { it.toIntOrNull() }.toSet()
    }
    fun setMissingSkip(c: Context, dex: Set<Int>) {
        // Sorted, so {25, 1} is stored as "1,25".
        prefs(c).edit().putString("missingSkip", dex.sorted().joinToString(",")).apply()
    }

    /** Manquants résolus jusqu'au cas (espèce, forme, costume, sexe…). */
    class MissingCase(
        val dex: Int,
        val form: String,
        val costume: String,
        val shiny: Boolean,
        val sex: String,
        val iv100: Boolean,
    )
    fun missingCases(c: Context): List<MissingCase>? = runCatching {
        val raw = prefs(c).getString("wanted", null) ?: return null
        val arr = org.json.JSONObject(raw).optJSONArray("cases") ?: return null
        (0 until arr.length()).map { arr.optJSONObject(it) }.mapNotNull { it }.map {
            MissingCase(it.optInt("dex"), it.optString("form"), it.optString("costume"),
                it.optBoolean("shiny"), it.optString("sex"), it.optBoolean("iv100"))
        }
    }.getOrNull()

    /** Valide le JSON reçu puis le persiste tel quel. */
    @Throws(org.json.JSONException::class)
    fun setWanted(c: Context, json: String) {
        // Parsing only checks the syntax and throws before anything is stored; the raw string is
        // kept, not a re-serialised copy.
        org.json.JSONObject(json)
        prefs(c).edit().putString("wanted", json).apply()
    }

    /** `costumeOnly` garde son ancienne valeur s'il n'est pas fourni. */
    fun setFilters(c: Context, shinyOnly: Boolean, iv100: Boolean, costumeOnly: Boolean = this.costumeOnly(c)) {
        // One edit, so all three filters are committed together.
        prefs(c).edit()
            .putBoolean("shinyOnly", shinyOnly)
            .putBoolean("iv100", iv100)
            .putBoolean("costumeOnly", costumeOnly)
            .apply()
    }

    /** Stocke un jeton PogoCoordinates après validation. Renvoie un message d'erreur (vide si OK). */
    fun setToken(c: Context, raw: String): String {
        // Strips an optional "Authorization:" prefix and a "Bearer " prefix, ignoring case, so
        // "Authorization: Bearer a.b.c" is stored as "a.b.c".
        val t = raw.trim().replace(Regex("^(authorization\\s*:?\\s*)?bearer\\s+", RegexOption.IGNORE_CASE), "").trim()
        // An empty result skips the format check and clears the token instead of being rejected.
        if (t.isNotEmpty() && !JWT.matches(t)) {
            return "Jeton invalide : collez la valeur de l’en-tête Authorization (eyJ…)."
        }
        // Removing the key makes token() return null, so toJson reports configured=false and
        // spawnToken is null.
        prefs(c).edit().apply { if (t.isEmpty()) remove("token") else putString("token", t) }.apply()
        return ""
    }
    // Coordonnées révélées, par clé, persistées avec leur échéance.
    fun revealed(c: Context, key: String): String? {
        val entry = revealedAll(c).optJSONObject(key) ?: return null
        // An expired or coord-less entry is reported as absent but left in storage until the next
        // setRevealed.
        return if (entry.optString("coords").isNotEmpty() &&
            entry.optLong("until") > System.currentTimeMillis()) entry.optString("coords") else null
    }
    fun setRevealed(c: Context, key: String, coords: String, until: Long) {
        val all = revealedAll(c)
        val now = System.currentTimeMillis()
        // Purge les entrées expirées au passage (le store ne grossit pas)
        all.keys().asSequence().toList().forEach { if ((all.optJSONObject(it)?.optLong("until") ?: 0L) <= now) all.remove(it) }
        // Written after the purge, so an entry whose "until" is already past is still stored and
        // only goes on the next call.
        all.put(key, org.json.JSONObject().put("coords", coords).put("until", until))
        prefs(c).edit().putString("revealed", all.toString()).apply()
    }
    private fun revealedAll(c: Context) = runCatching {
        // Unreadable stored JSON reads as an empty map, and the next setRevealed overwrites it.
        org.json.JSONObject(prefs(c).getString("revealed", null) ?: "{}")
    }.getOrDefault(org.json.JSONObject())

    /** Style de l'affichage de l'horloge (défaut : «featured»). */
    fun clockStyle(c: Context): String =
        prefs(c).getString("clockStyle", null)?.takeIf { it in CLOCK_STYLES } ?: "featured"
    fun setClockStyle(c: Context, style: String) {
        if (style in CLOCK_STYLES) prefs(c).edit().putString("clockStyle", style).apply()
    }
    val CLOCK_STYLES = setOf("columns", "featured", "grid")

    // Panneau de spawns en colonne (défaut : non, en bandeau).
    fun spawnColumn(c: Context): Boolean = prefs(c).getBoolean("spawnColumn", false)
    fun setSpawnColumn(c: Context, column: Boolean) = prefs(c).edit().putBoolean("spawnColumn", column).apply()

    // Choix d'espèces, de formes ou de costumes.
    class Pick(val dex: Int, val formId: Int = 0, val costumeId: Int = 0, val costume: String = "") {
        val plain get() = formId == 0
        /** dex seul = espèce entière, sinon la forme exacte (dex:form:costume). */
        val key get() = if (plain) dex.toString() else "$dex:$formId:$costumeId"
    }
    fun picks(c: Context): List<Pick> = runCatching {
        val raw = prefs(c).getString("picks", null) ?: return emptyList()
        val arr = org.json.JSONArray(raw)
        (0 until arr.length()).map { arr.optJSONObject(it) }.mapNotNull { it }.filter { it.optInt("dex") > 0 }
            .map { Pick(it.optInt("dex"), it.optInt("form"), it.optInt("costumeId"), it.optString("costume")) }
    }.getOrElse { emptyList() }
    fun setPicks(c: Context, picks: List<Pick>) {
        val arr = org.json.JSONArray(picks.map {
            org.json.JSONObject().put("dex", it.dex).put("form", it.formId).put("costumeId", it.costumeId).put("costume", it.costume)
        })
        prefs(c).edit().putString("picks", arr.toString()).apply()
    }

    // Spec du filtre de quêtes : toutes les listes sont présentes (vides par
    // défaut) ; reward_type vaut Pokemon s'il est absent ou inconnu.
    fun questSpec(c: Context): org.json.JSONObject {
        val o = runCatching { org.json.JSONObject(prefs(c).getString("questSpec", null) ?: "{}") }
            .getOrElse { org.json.JSONObject() }
        // Missing or unknown reward types become "Pokemon", and every list in QUEST_LISTS is added
        // empty. The filled-in object is returned but not saved.
        if (o.optString("reward_type") !in CoordsClient.QUEST_REWARD_TYPES) o.put("reward_type", "Pokemon")
        for (k in CoordsClient.QUEST_LISTS) if (o.optJSONArray(k) == null) o.put(k, org.json.JSONArray())
        return o
    }
    fun setQuestSpec(c: Context, spec: org.json.JSONObject) =
        prefs(c).edit().putString("questSpec", spec.toString()).apply()

    // Rayon de quête en km (défaut : 0).
    fun questRadius(c: Context): Int = prefs(c).getInt("questRadius", 0)
    fun setQuestRadius(c: Context, km: Int) = prefs(c).edit().putInt("questRadius", km).apply()

    // Position du panneau de spawns, par orientation (colonne ou bandeau).
    fun spawnPanelPos(c: Context, column: Boolean): Pair<Int, Int>? {
        val p = prefs(c)
        val key = if (column) "spawnCol" else "spawnBanner"
        // "Y" decides whether a position was saved; both coordinates are written together in
        // setSpawnPanelPos.
        return if (p.contains(key + "Y")) p.getInt(key + "X", 0) to p.getInt(key + "Y", 0) else null
    }
    fun setSpawnPanelPos(c: Context, column: Boolean, x: Int, y: Int) {
        val key = if (column) "spawnCol" else "spawnBanner"
        prefs(c).edit().putInt(key + "X", x).putInt(key + "Y", y).apply()
    }

    /** Position de la bulle, null = par défaut. */
    fun bubblePos(c: Context): Pair<Int, Int>? = prefs(c).let { p ->
        if (p.contains("bubbleX")) p.getInt("bubbleX", 0) to p.getInt("bubbleY", 0) else null
    }
    fun setBubblePos(c: Context, x: Int, y: Int) = prefs(c).edit().putInt("bubbleX", x).putInt("bubbleY", y).apply()

    @Throws(org.json.JSONException::class)
    fun toJson(c: Context): org.json.JSONObject = org.json.JSONObject()
        .put("configured", token(c) != null)
        .put("shinyOnly", shinyOnly(c))
        .put("iv100", iv100(c))
        .put("costumeOnly", costumeOnly(c))
        .put("shown", HubBubble.shown)
        .put("byDistance", byDistance(c))
        .put("missingOnly", missingOnly(c))
        .put("teleport", teleport(c))
        .put("vibrate", vibrate(c))
        .put("legendAlert", legendAlert(c))
        .put("pogocoordinates", pogocoordinates(c))
        .put("moonani", moonani(c))
        .put("joystickInstalled", GpsJoystick.installed(c))
        .put("locationGranted", PlayerLocation.granted(c))
        .put("hubEntries", org.json.JSONObject().also { o -> HUB_ENTRIES.forEach { o.put(it, hubEntry(c, it)) } })

    fun update(c: Context, json: org.json.JSONObject) {
        // Each missing field falls back to its current value, so a partial update leaves the other
        // filters unchanged.
        setFilters(c, json.optBoolean("shinyOnly", shinyOnly(c)), json.optBoolean("iv100", iv100(c)), json.optBoolean("costumeOnly", costumeOnly(c)))
        if (json.has("byDistance")) prefs(c).edit().putBoolean("byDistance", json.optBoolean("byDistance")).apply()
        if (json.has("missingOnly")) prefs(c).edit().putBoolean("missingOnly", json.optBoolean("missingOnly")).apply()
        if (json.has("teleport")) prefs(c).edit().putBoolean("teleport", json.optBoolean("teleport")).apply()
        if (json.has("vibrate")) prefs(c).edit().putBoolean("vibrate", json.optBoolean("vibrate")).apply()
        if (json.has("legendAlert")) prefs(c).edit().putBoolean("legendAlert", json.optBoolean("legendAlert")).apply()
        // Moonani reste allumé si PogoCoordinates est éteint ou sans jeton.
        if (json.has("pogocoordinates") || json.has("moonani")) {
            // A key absent from the update keeps the current stored value.
            val pc = json.optBoolean("pogocoordinates", pogocoordinates(c))
            val ma = json.optBoolean("moonani", moonani(c))
            prefs(c).edit()
                .putBoolean("pogocoordinates", pc)
                .putBoolean("moonani", ma || !pc || token(c) == null)
                .apply()
            // Les deux boutons changent d'accès selon les deux réglages
            HubBubble.entriesChanged()
            CoordsBubble.sourcesChanged()
        }
        // Only known entries that are present in the object are changed; unknown keys are ignored.
        json.optJSONObject("hubEntries")?.let { o ->
            HUB_ENTRIES.filter { o.has(it) }.forEach { setHubEntry(c, it, o.optBoolean(it)) }
        }
    }

    // Dex légendaires et mythiques
    val LEGENDARY_IDS = setOf(144, 145, 146, 150, 243, 244, 245, 249, 250,
        377, 378, 379, 380, 381, 382, 383, 384, 480, 481, 482,
        483, 484, 485, 486, 487, 488, 638, 639, 640, 641, 642, 643, 644, 645, 646,
        716, 717, 718, 772, 773, 785, 786, 787, 788, 789, 790, 791, 792, 800, 888, 889, 890, 891, 892, 894, 895, 896, 897, 898, 905, 1001,
        1002, 1003, 1004,
        1007, 1008, 1009, 1010, 1014, 1015, 1016, 1017, 1020, 1021, 1022, 1023, 1024,
        793, 794, 795, 796, 797, 798, 799, 803, 804, 805, 806,
        151, 251, 385, 386,
        489, 490, 491, 492, 493, 494, 647, 648, 649,
        719, 720, 721, 801, 802, 807, 808, 809,
        893, 1025)

    /**
     * Three non-empty base64url segments joined by dots; padding "=" and whitespace do not match.
     */
    private val JWT = Regex("^[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$")
}
