/*
 * Builds one flat JSON row per index by merging a grille record and a fiche record, then turns
 * such rows into a CSV export saved under Downloads. merge picks each field from one source with a
 * fallback to the other. It runs GameMaster.identify, running it again when the PC does not fit,
 * and gathers warnings into "a_verifier". csv renders an array of rows in the fixed COLUMNS order,
 * with cell escaping done by cell. writeDownload stores the resulting text through MediaStore. The
 * object keeps no mutable state, so calls can come in any order.
 */
package pro.jaltatia.pogodex.scan

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject

// Fusion grille+fiche, signalements à vérifier, table fusionnée et export CSV.
object Report {

    /**
     * Sets both the CSV header and the cell order. A key missing from a row gives an empty cell,
     * and row keys not listed here are left out of the export.
     */
    private val COLUMNS = listOf(
        "index", "dex", "espece", "forme", "form_id", "costume", "costume_id",
        "chromatique", "fond_lieu", "fond_special", "fond_nom", "obscur_purifie",
        "max", "chanceux", "meilleur_ami", "pc", "iv_pct", "atk", "def", "pv_iv",
        "niveau", "favori", "en_arene", "nom_affiche",
        "types", "genre", "pv_max", "poids_kg", "taille_m", "taille_classe",
        "attaque_rapide", "attaques_chargees", "tags", "capture", "lieu", "date",
        "distance_km", "bonbon", "bonbons_nb", "bonbons_l_nb", "mega_energie",
        "poussieres", "cout_recharge_poussieres", "cout_recharge_bonbons",
        "cout_mega_energie", "cout_attaque_poussieres", "cout_attaque_bonbons",
        "identification", "a_verifier",
    )

    /**
     * A missing key and an explicit JSON null both give Kotlin null, whereas a bare optInt would
     * give 0.
     */
    private fun JSONObject.optIntOrNull(k: String) = if (has(k) && !isNull(k)) optInt(k) else null
    private fun JSONObject.optDoubleOrNull(k: String) = if (has(k) && !isNull(k)) optDouble(k) else null
    private fun JSONObject.optStringOrNull(k: String) = if (has(k) && !isNull(k)) optString(k) else null
    /**
     * Keeps the stored order, which merge reads as attack, defense, HP at indexes 0, 1, 2. getInt
     * throws if an element is not numeric.
     */
    private fun JSONObject.ivs(): List<Int>? {
        val a = optJSONArray("ivs") ?: return null
        return List(a.length()) { a.getInt(it) }
    }
    private fun JSONObject.strings(k: String): List<String>? {
        val a = optJSONArray(k) ?: return null
        return List(a.length()) { a.getString(it) }
    }

    /**
     * Either input may be null and is replaced by an empty object, so lookups fall through to the
     * other side. Precedence differs by field: the fiche wins for ivs and niveau, while the grille
     * wins for pc, form_id and costume_id.
     */
    fun merge(index: Int, g: JSONObject?, f: JSONObject?): JSONObject {
        val grille = g ?: JSONObject()
        val fiche = f ?: JSONObject()
        val ivs = fiche.ivs() ?: grille.ivs()
        val niveau = fiche.optDoubleOrNull("niveau") ?: grille.optDoubleOrNull("niveau")
        val pcGrille = grille.optIntOrNull("pc")
        val pc = pcGrille ?: fiche.optIntOrNull("pc")
        val formGrille = grille.optIntOrNull("form_id")
        val formId = formGrille ?: fiche.optIntOrNull("form_id")
        val costumeId = grille.optIntOrNull("costume_id") ?: fiche.optIntOrNull("costume_id")
        val types = fiche.strings("types")
        var ident = GameMaster.identify(
            fiche.optStringOrNull("nom_affiche"), fiche.optStringOrNull("bonbon"),
            types, formId, pc, ivs, niveau,
            fiche.optIntOrNull("cout_recharge_poussieres"),
            fiche.optIntOrNull("cout_recharge_bonbons"),
            fiche.optIntOrNull("pv_max"),
        )
        // PC incohérent avec le niveau retenu : on rejoue l'identification
        // avec le niveau de la GRILLE, gardée si le PC y devient cohérent.
        val niveauGrille = grille.optDoubleOrNull("niveau")
        // Runs only when pcOk is explicitly false and the grille gives a different level. Example:
        // fiche niveau 25.5 gives pcOk false, and grille niveau 30 gives pcOk true, so the second
        // result replaces the first along with its niveau.
        if (ident.pcOk == false && niveauGrille != null && niveauGrille != niveau) {
            val ident2 = GameMaster.identify(
                fiche.optStringOrNull("nom_affiche"), fiche.optStringOrNull("bonbon"),
                types, formId, pc, ivs, niveauGrille,
                fiche.optIntOrNull("cout_recharge_poussieres"),
                fiche.optIntOrNull("cout_recharge_bonbons"),
                fiche.optIntOrNull("pv_max"),
            )
            // If the retry also fails, the first identification stays and later adds the PC
            // inconsistency warning.
            if (ident2.pcOk == true) ident = ident2
        }

        val verif = mutableListOf<String>()
        // Cross-source comparisons need both real inputs, since an empty substitute would have
        // nothing to compare.
        if (g != null && f != null) {
            val pcG = grille.optIntOrNull("pc")
            val pcF = fiche.optIntOrNull("pc")
            // Écart de PC grille↔fiche signalé, sauf si l'identification
            // valide le PC retenu (pcOk).
            if (pcG != null && pcF != null && pcG != pcF && ident.pcOk != true)
                verif += "PC grille $pcG / fiche $pcF"
            val ivsG = grille.ivs()
            val ivsF = fiche.ivs()
            // List equality is element by element, so [15, 14, 13] against [15, 13, 14] is
            // flagged.
            if (ivsG != null && ivsF != null && ivsG != ivsF)
                verif += "IV grille/fiche différents"
        }
        if (ident.pcOk == false)
            verif += "PC incohérent avec espèce/IV/niveau"
        fiche.optDoubleOrNull("niveau_a_verifier")?.let {
            // Niveau relu plus bas qu'au scan précédent : signalé pour
            // vérification.
            verif += "niveau plus bas qu'au scan précédent ($it)"
        }
        // The combination count is reported only when IVs were computed but no single triple was
        // stored in "ivs".
        if (fiche.optBoolean("ivs_calcules") && fiche.ivs() == null)
            fiche.optJSONArray("iv_combos")?.let { verif += "IV : ${it.length()} combinaisons possibles" }
        when {
            // Only the first matching branch fires, so a gym Pokémon with an unreadable fiche gets
            // no unidentified or ambiguous warning.
            grille.optBoolean("en_arene") && fiche.optStringOrNull("nom_affiche") == null ->
                verif += "en arène : fiche non consultable"
            // Requiring f != null skips this warning for rows that come from the grille alone.
            ident.dex == null && f != null ->
                verif += "espèce non identifiée"
            "ambigu" in (ident.methode ?: "") ->
                verif += "espèce ambiguë"
        }
        grille.optStringOrNull("form_brut")?.let { verif += "formID illisible « $it »" }

        return JSONObject().apply {
            put("index", index)
            put("dex", ident.dex ?: JSONObject.NULL)
            put("espece", ident.nom ?: JSONObject.NULL)
            put("forme", ident.forme ?: JSONObject.NULL)
            put("form_id", formId ?: JSONObject.NULL)
            put("costume_id", costumeId ?: JSONObject.NULL)
            put("costume", GameMaster.costumeName(costumeId) ?: JSONObject.NULL)
            // True if either source marks it.
            put("chromatique", grille.optBoolean("chromatique") || fiche.optBoolean("chromatique"))
            put("obscur_purifie", grille.opt("obscur_purifie") ?: JSONObject.NULL)
            put("max", grille.opt("max") ?: JSONObject.NULL)
            put("chanceux", grille.optBoolean("chanceux"))
            put("pc", pc ?: JSONObject.NULL)
            // % IV : celui de la fiche, à défaut celui de la grille.
            put("iv_pct", fiche.optIntOrNull("iv_pct") ?: grille.optIntOrNull("iv_pct") ?: JSONObject.NULL)
            put("atk", ivs?.get(0) ?: JSONObject.NULL)
            put("def", ivs?.get(1) ?: JSONObject.NULL)
            put("pv_iv", ivs?.get(2) ?: JSONObject.NULL)
            // Comes from the identification, so a level adopted by the retry is the one exported.
            put("niveau", ident.niveau ?: JSONObject.NULL)
            put("favori", grille.optBoolean("favori"))
            // Toujours pris de la grille, jamais de la fiche.
            put("en_arene", grille.optBoolean("en_arene"))
            put("identification", ident.methode ?: JSONObject.NULL)
            val intermediaires = setOf("pc", "ivs", "niveau", "iv_pct", "index", "en_arene", "form_id", "costume_id", "chromatique")
            // This runs after the resolved fields, so a fiche key with the same name, such as
            // "dex" or "espece", overwrites them. The set protects only the values merged with a
            // fallback.
            for (k in fiche.keys()) {
                if (k !in intermediaires) put(k, fiche.get(k))
            }
            // Written last, so it overrides any fiche key of the same name. It is an empty string
            // when nothing was flagged.
            put("a_verifier", verif.joinToString(" ; "))
        }
    }

    // === Export local CSV ===========================================

    private fun cell(r: JSONObject, k: String): String {
        // Missing keys and JSON null both give an empty cell before any formatting.
        val v = if (!r.has(k) || r.isNull(k)) return "" else r.get(k)
        val text = when (k) {
            "attaque_rapide" -> (v as? JSONObject)?.optString("nom") ?: ""
            "attaques_chargees" -> (v as? JSONArray)?.let { a ->
                (0 until a.length()).joinToString(" / ") { a.getJSONObject(it).optString("nom") }
            } ?: ""
            "types" -> (v as? JSONArray)?.let { a ->
                (0 until a.length()).joinToString("/") { a.getString(it) }
            } ?: ""
            "tags" -> (v as? JSONArray)?.let { a ->
                (0 until a.length()).joinToString(", ") { a.getString(it) }
            } ?: ""
            else -> if (v is Boolean) (if (v) "oui" else "non") else v.toString()
        }
        // A cell containing ';', '"' or a newline is wrapped in quotes, with inner quotes doubled,
        // so 5"x becomes "5""x".
        return if (';' in text || '"' in text || '\n' in text)
            "\"" + text.replace("\"", "\"\"") + "\"" else text
    }

    /** CSV : BOM (Excel), séparateur ;. */
    fun csv(rows: JSONArray): String {
        // The string starts with a byte order mark.
        val sb = StringBuilder("\uFEFF")
        // Lines end with CRLF, and the header uses the same separator as the data rows.
        sb.append(COLUMNS.joinToString(";")).append("\r\n")
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            sb.append(COLUMNS.joinToString(";") { cell(r, it) }).append("\r\n")
        }
        return sb.toString()
    }

    /** Écrit dans Téléchargements/Pogodex/<name>, écrase l'existant. */
    fun writeDownload(ctx: Context, name: String, mime: String, content: String): Uri {
        val cr = ctx.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val dir = Environment.DIRECTORY_DOWNLOADS + "/Pogodex/"
        // Looks for an existing entry with the exact display name and relative path. Only the
        // first match is reused.
        val existing = cr.query(
            collection, arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=?",
            arrayOf(name, dir), null
        )?.use { if (it.moveToFirst()) Uri.withAppendedPath(collection, it.getLong(0).toString()) else null }
        // Inserts a new entry when none matches. A null insert result throws IllegalStateException
        // with the file name.
        val uri = existing ?: cr.insert(collection, ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, dir)
        }) ?: error("impossible de créer $name")
        // Mode "wt" truncates, so shorter content leaves no stale trailing bytes. toByteArray
        // encodes as UTF-8.
        cr.openOutputStream(uri, "wt")!!.use { it.write(content.toByteArray()) }
        return uri
    }
}
