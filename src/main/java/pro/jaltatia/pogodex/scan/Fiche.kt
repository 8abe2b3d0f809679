package pro.jaltatia.pogodex.scan

import android.graphics.Rect
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Lecteur de fiche Pokémon (la page détail): pc, stats, nom, capture, attaques, coûts des boutons, forme.
 */
class Fiche(private val ocr: Ocr) {

    companion object {
        val HEADER = 100 to 260
        const val FOOTER = 2050
        const val FORM_ABOVE = 110   // hauteur du bandeau forme/costume au-dessus du pc
        const val BEST_BUDDY_MIN = 0.8
        val WEIGHT_RECORD = setOf("LEGER", "LOURD")
        val HEIGHT_RECORD = setOf("PETIT", "GRAND")
        val CATCH_WORDS = listOf("ATTRAPE", "ECLOS", "RECU", "ECHANGE", "OBTENU")
        private val DATE_RE = Regex("\\d{2}/\\d{2}/\\d{4}")
    }

    /** Meilleur ami: l'icône se trouve à gauche de la ligne donnée. */
    fun bestBuddy(f: Frame, line: Word) = Vision.iconScore(
        f, "meilleur_ami", 40, line.y - 70, maxOf(line.x, 200), line.y + line.h + 70
    ) >= BEST_BUDDY_MIN

    /** PC de l'en-tête; relu binarisé si les mots trouvés ne donnent pas de nombre. */
    suspend fun headerCp(f: Frame): Int? {
        val ws = cpWords(f)
        cpOf(ws)?.let { return it }
        // With no words, a binarized re-read has nothing to improve, so it is skipped.
        if (ws.isEmpty()) return null                     // rien dans le bloc
        return cpOf(cpWords(f, binarize = true))
    }

    private fun cpOf(ws: List<Word>): Int? {
        // The joined text is tried first, so a number split across words is still found. After
        // that, each word is tried alone.
        for (s in listOf(ws.joinToString("") { it.text }) + ws.map { it.text }) {
            // jusqu'à 3 caractères parasites avant le nombre
            val m = Regex("^[^0-9]{0,3}([0-9IL|O]{2,5})$").find(s.uppercase().replace(" ", "")) ?: continue
            return Txt.fixDigits(m.groupValues[1]).toIntOrNull()
        }
        return null
    }

    /** Grands mots du bloc pc, sous un éventuel bandeau Forme/Costume. */
    private suspend fun cpWords(f: Frame, binarize: Boolean = false): List<Word> {
        val top = ocr.words(f.bmp, Rect(250, HEADER.first - 55, 830, HEADER.first + 30))
            .filter { Regex("[Ff]orm|[Cc]ostum").containsMatchIn(it.text) }.maxOfOrNull { it.y + it.h }
        // The CP block starts 2 px below the lowest Forme/Costume word, and never above
        // HEADER.first.
        val y0 = maxOf(HEADER.first, (top ?: 0) + 2)
        val lay = Layout.of(f)
        // When the card layout is known, the block also stops 150 px above the card.
        val y1 = if (lay != null) minOf(HEADER.second, lay.cardTop - 150) else HEADER.second
        // The read region is kept at least 60 px tall, even when y1 falls above y0.
        val ws = ocr.words(f.bmp, Rect(250, y0, 830, maxOf(y1, y0 + 60)), binarize = binarize).filter { it.h > 30 }
        // Only words at least 70% as tall as the tallest remain. On an empty list the lambda never
        // runs, so maxOf is not reached.
        return ws.filter { it.h >= ws.maxOf { w -> w.h } * 0.7 }
    }

    /** Forme/costume du bandeau au-dessus du pc: (forme, costume, brut). */
    suspend fun headerForm(f: Frame): HeaderForm? {
        val cp = cpWords(f)
        val yCp = cp.minOfOrNull { it.y } ?: return null
        // The band spans FORM_ABOVE px above the top of the CP, clamped at 0.
        val band = ocr.words(f.bmp, Rect(60, maxOf(0, yCp - FORM_ABOVE), 1020, yCp + 5), scale = 3)
        val lignes = band.filter { it.y + it.h <= yCp + 10 }.sortedBy { it.x }
        val nom = lignes.joinToString(" ") { it.text }
        val (forme, costume) = Grid.parseForm(nom)
        val aForme = Regex("[Ff]orm").containsMatchIn(nom)
        val aCostume = Regex("[Cc]ostum").containsMatchIn(nom)
        // un nom reconnu prime; à défaut, le numéro lu ne vaut que s'il existe dans le GameMaster
        val parForme = lignes.firstNotNullOfOrNull { GameMaster.formIdByName(it.text) }
        val parCostume = lignes.firstNotNullOfOrNull { GameMaster.costumeIdByName(it.text) }
        val brutForme = forme?.takeIf { GameMaster.formName(it) != null }
        val brutCostume = costume?.takeIf { GameMaster.costumeName(it) != null }
        // An id counts only if the band text mentions a form (or a costume, on the next line).
        val formeId = if (aForme) (parForme ?: brutForme) else null
        val costumeId = if (aCostume) (parCostume ?: brutCostume) else null
        if (formeId == null && costumeId == null) {
            // rien d'identifié: seul le texte brut est rendu, s'il parle de forme ou de costume
            return if (aForme || aCostume) HeaderForm(null, null, nom.trim()) else null
        }
        // The raw text is kept when a form is mentioned but only a costume was identified.
        val brut = if (formeId == null && aForme) nom.trim() else null
        return HeaderForm(formeId, costumeId, brut)
    }

    class HeaderForm(val formId: Int?, val costumeId: Int?, val brut: String?)

    /** La fiche est-elle affichée depuis le haut (pc ou ligne des IV visibles)? */
    suspend fun atTop(f: Frame): Boolean {
        if (headerCp(f) != null) return true
        val dy = Layout.dy(f)
        return ocr.words(f.bmp, Rect(100, dy + 940, 900, dy + 1080), scale = 2).any { Grid.IVS_RE.containsMatchIn(it.text) }
    }

    /** Une fiche Pokémon est-elle ouverte? Pc lu, ou au moins deux libellés connus à l'écran. */
    suspend fun isOpen(f: Frame): Boolean {
        if (headerCp(f) != null) return true
        val labels = setOf("POIDS", "TAILLE", "POUSSIERES", "RECHARGER", "PURIFIER", "ATTRAPE", "BONBONS")
        return ocr.words(f.bmp).map { it.p }.toSet().intersect(labels).size >= 2
    }

    private fun isRecordLabel(ws: List<Word>, w: Word) = ws.any {
        // The record is recognized only when PLUS sits on the same row, 1 to 200 px to the left of
        // the label.
        it.p == "PLUS" && abs(it.y - w.y) < 12 && 1 <= w.x - it.x && w.x - it.x < 201
    }
    private fun above(ws: List<Word>, a: Word, dy: IntRange, dx: Int = 200) = ws.filter {
        (a.y - it.y) in dy && abs(it.cx - a.cx) < dx
    }

    private fun below(ws: List<Word>, a: Word, dy: IntRange, dx: Int = 200) = ws.filter {
        (it.y - a.y) in dy && abs(it.cx - a.cx) < dx
    }

    /** Genre d'après les icônes, ou null si aucune n'est reconnue. */
    private fun gender(f: Frame, y: Int): String? {
        // icônes de genre à droite de la fiche, autour de la hauteur y
        val left = 860; val up = y - 20; val right = 1050; val down = y + 150
        val male = Vision.iconScore(f, "male", left, up, right, down)
        val femelle = Vision.iconScore(f, "femelle", left, up, right, down)
        // Neither score above 0.7 gives no gender. A tie goes to male.
        if (maxOf(male, femelle) <= 0.7) return null    // aucune icône reconnue
        return if (male >= femelle) "male" else "femelle"
    }

    /**
     * Le nom affiché d'une attaque, lu propre même si OCR ajoute une poussière et/ou lit O pour 0.
     */
    private fun moveName(ws: List<Word>): String? {
        // Words at x 750 and beyond belong to the power column.
        val nom = ws.filter { it.x < 750 }
            .map { it.text.replace(Regex("^[^A-Za-zÀ-ÿ]+"), "") }
            .filter { s -> s.count { it.isLetter() } >= 2 }
            .joinToString(" ")
            .replace(Regex("^[O0]\\s?(?=[A-ZÀ-Ý])"), "")
            .trimEnd('.', ',', ' ')
        return if (nom.length < 3) null else nom
    }

    private fun num(t: String) = t.replace(Regex("[^\\d,.]"), "").replace(",", ".").toDoubleOrNull()

    // À défaut du libellé, le record (« PLUS LEGER »…) en tient lieu.
    private fun poidsLabel(ws: List<Word>) =
        ws.firstOrNull { it.p == "POIDS" }
            ?: ws.firstOrNull { it.p in WEIGHT_RECORD && isRecordLabel(ws, it) }

    private fun tailleLabel(ws: List<Word>) =
        ws.firstOrNull { it.p == "TAILLE" }
            ?: ws.firstOrNull { it.p in HEIGHT_RECORD && isRecordLabel(ws, it) }

    /** Poids: la valeur en kg est au-dessus du libellé. */
    private fun poidsOf(ws: List<Word>, poids: Word): Double? =
        above(ws, poids, 30..100).firstOrNull { "kg" in it.text }?.let { num(it.text) }

    /** Taille: le mot porteur de la valeur, au-dessus du libellé. */
    private fun tailleWord(ws: List<Word>, taille: Word): Word? =
        above(ws, taille, 30..100).firstOrNull { w -> w.text.any { it.isDigit() } }

    // (poids en kg, taille en m)
    fun bodySize(ws: List<Word>): Pair<Double?, Double?> {
        val poids = poidsLabel(ws)?.let { poidsOf(ws, it) }
        val taille = tailleLabel(ws)?.let { tailleWord(ws, it) }?.let { num(it.text) }
            ?.takeIf { it > 0 }
        return poids to taille
    }

    suspend fun parse(page: Assembler): JSONObject {
        val res = JSONObject()
        val top = page.shots[0]
        val ws = page.words

        res.put("pc", headerCp(top) ?: JSONObject.NULL)

        // Only a PV label above y 1500 counts.
        val pv = ws.firstOrNull { it.p == "PV" && it.y < 1500 }
        val dy = Layout.dy(top)
        // Ligne des IV: d'abord dans les mots assemblés, sinon relue sur la première capture.
        val ivW = ws.firstOrNull { it.y in Layout.ivBand(top) && Grid.IVS_RE.containsMatchIn(it.text) }
            ?: ocr.words(top.bmp, Rect(100, dy + 900, 900, dy + 1120), scale = 2)
                .firstOrNull { Grid.IVS_RE.containsMatchIn(it.text) }
        if (ivW != null) {
            val near = ws.filter { abs(it.y - ivW.y) < 30 && it.x < 900 }
            val stats = Grid.parseLabel(near)
            val plus = Grid.parseLabel(ocr.words(top.bmp, Rect(100, ivW.y - 30, 900, ivW.y + ivW.h + 20), scale = 2))
            // The binarized re-read of the IV line takes priority over the values from the
            // assembled words.
            if (plus.ivs != null) { stats.ivs = plus.ivs; stats.ivPct = plus.ivPct }
            if (plus.niveau != null) stats.niveau = plus.niveau
            // niveau manquant: relu à droite de la ligne des IV, puis binarisé
            if (stats.niveau == null) {
                val z = Rect(ivW.x + ivW.w - 5, ivW.y - 40, minOf(ivW.x + ivW.w + 110, 1080), ivW.y + 25)
                val lu = ocr.words(top.bmp, z, scale = 3).joinToString("") { it.text }
                if (lu.isNotEmpty()) stats.niveau = Grid.level(lu)
                if (stats.niveau == null) {
                    val luBinarise = ocr.words(top.bmp, z, scale = 3, binarize = true).joinToString("") { it.text }
                    if (luBinarise.isNotEmpty()) stats.niveau = Grid.level(luBinarise)
                }
            }
            res.put("iv_pct", stats.ivPct ?: JSONObject.NULL)
            res.put("ivs", stats.ivs?.let { JSONArray(it) } ?: JSONObject.NULL)
            res.put("niveau", stats.niveau ?: JSONObject.NULL)

            // The displayed name is made of tall words 41 to 139 px above the IV line, taken from
            // the first capture only.
            val nomW = ws.filter { ivW.y - it.y in 41..139 && it.x in 121..879 && it.s == 0 && it.h > 35 }
            res.put("nom_affiche", nomW.joinToString(" ") { it.text }.ifEmpty { null } ?: JSONObject.NULL)
            res.put("genre", gender(top, ivW.y + 60) ?: JSONObject.NULL)
            if (bestBuddy(top, ivW)) res.put("meilleur_ami", true)
        } else if (pv != null && pv.s == 0) {
            // Sans ligne des IV: le nom est la ligne aux plus grands caractères au-dessus des PV.
            val zone = ws.filter { it.s == 0 && pv.y - it.y in 60..330 && it.x in 121..879 && it.h >= 28 }
            res.put("nom_affiche", Txt.lines(zone).maxByOrNull { l -> l.words.maxOf { it.h } }?.text ?: JSONObject.NULL)
            res.put("genre", gender(top, pv.y - 100) ?: JSONObject.NULL)
        }

        // Badge en haut à droite
        val badge = ws.filter { it.x > 900 && it.y in 801..959 }
        if (badge.isNotEmpty()) res.put("annee_badge", badge.joinToString(" ") { it.text })

        if (pv != null) {
            // PV « x/y » à gauche du libellé; relus binarisés sur la capture d'origine si illisibles.
            val re = Regex("(\\d{1,4})/(\\d{1,4})")
            // PV words are the ones on the label's row and to its left. They are joined, then
            // spaces are removed.
            val rowW = ws.filter { abs(it.y - pv.y) < 15 && it.x < pv.x }.sortedBy { it.x }
            var pvStr = rowW.joinToString("") { it.text }
            if (re.find(pvStr.replace(" ", "")) == null) {
                // The re-read uses ly, because pv.y is a page coordinate and not a position in
                // this bitmap.
                val bmp = page.shots[pv.s].bmp   // capture d'où vient le mot PV
                pvStr = Txt.fixDigits(
                    ocr.words(bmp, Rect(150, pv.ly - 20, pv.x, pv.ly + pv.h + 20), scale = 2, binarize = true)
                        .joinToString("") { it.text })
            }
            re.find(pvStr.replace(" ", ""))?.let {
                res.put("pv", it.groupValues[1].toInt())
                res.put("pv_max", it.groupValues[2].toInt())
            }
        }

        // Poids/Taille
        val poidsW = poidsLabel(ws)
        val taille = tailleLabel(ws)
        // bord gauche de la colonne Taille, record « LE PLUS … » compris
        val tailleX0 = taille?.let { t ->
            ws.filter { abs(it.y - t.y) < 12 && t.x - 220 <= it.x && it.x <= t.x && it.p in setOf("LE", "PLUS") }
                .minOfOrNull { it.x } ?: t.x
        }
        if (poidsW != null) {
            poidsOf(ws, poidsW)?.let { res.put("poids_kg", it) }
            // Tags = mots entre les PV et le Poids
            if (pv != null) {
                // Tags are only words more than 50 px below PV and more than 120 px above Poids.
                val tags = ws.filter { it.y > pv.y + 50 && it.y < poidsW.y - 120 }.map { it.text }
                res.put("tags", JSONArray(tags))
            }
        }
        if (taille != null) {
            tailleWord(ws, taille)?.let { tw ->
                num(tw.text)?.takeIf { it > 0 }?.let { res.put("taille_m", it) }
                // classe de taille (XS, XL, XXS, XXL) au-dessus de la valeur
                val classW = Rect(tw.x - 10, tw.ly - 80, minOf(tw.x + tw.w + 80, 1080), tw.ly)
                ocr.words(page.shots[tw.s].bmp, classW, scale = 3)
                    .map { it.p }.firstOrNull { it.matches(Regex("X{1,2}[LS]")) }
                    ?.let { res.put("taille_classe", it) }
            }
        }
        // Types = mots à la hauteur de Poids, entre lui et la Taille
        if (poidsW != null && taille != null) {
            val typW = ws.filter {
                abs(it.y - poidsW.y) < 15 && it.x > poidsW.x + poidsW.w
                        && it.x < (tailleX0 ?: taille.x) && it.text.any { c -> c.isLetter() }
            }
            res.put("types", JSONArray(
                typW.flatMap { it.text.split("/") }.map { it.trim().uppercase() }
                    .filter { s -> s.count { c -> c.isLetter() } >= 2 }
            ))
        }

        // Bonbon: nom lu à droite du libellé Bonbon, sinon dessous; un libellé suivi d'un « L » est ignoré.
        val bonbonWords = ws.filter { it.p.startsWith("BONBON") }
        for (bb in bonbonWords) {
            // A Bonbon label followed closely by a lone L is skipped here. resources counts it as
            // L candy.
            val hasL = ws.any { it.p == "L" && abs(it.y - bb.y) < 15 && (it.x - bb.x - bb.w) in 1..29 }
            if (hasL) continue
            val sameLine = ws.filter { abs(it.y - bb.y) < 15 && (it.x - bb.x - bb.w) in 1..39 }
            val under = below(ws, bb, 21..69, 160).filter { !it.p.startsWith("BONBON") }
            // A word on the same line takes priority over the words below it.
            val pick = if (sameLine.isNotEmpty()) sameLine else under
            if (pick.isNotEmpty()) {
                res.put("bonbon", pick.sortedWith(compareBy({ it.y }, { it.x })).joinToString(" ") { it.text })
                break
            }
        }

        // Attaques
        val arenes = ws.firstOrNull { it.p.startsWith("ARENES") }
        if (arenes != null) {
            val after = ws.firstOrNull {
                it.y > arenes.y + 60 && (it.p == "NOUVELLE" || it.p == "DISTANCE" || CATCH_WORDS.any { w -> it.p.startsWith(w) })
            }
            // The attack list ends at the next section word. Without one, it ends 900 px below
            // ARENES.
            val limit = after?.y ?: (arenes.y + 900)
            val attacks = JSONArray()
            // Une ligne par attaque: nom à gauche, puissance à droite.
            val lines = Txt.lines(ws.filter { it.y > arenes.y + 60 && it.y < limit - 20 })
            for (line in lines) {
                val rowW = line.words
                var name = moveName(rowW)
                val powerW = rowW.firstOrNull { it.x > 750 && it.text.isNotEmpty() && it.text.all { c -> c.isDigit() } }
                // At most 4 digits are kept.
                var power = powerW?.text?.take(4)?.toIntOrNull()
                // nom illisible: relu sur la capture d'origine
                if (name == null && powerW != null) {
                    name = moveName(ocr.words(page.shots[powerW.s].bmp, Rect(60, powerW.ly - 25, 760, powerW.ly + powerW.h + 25), scale = 2))
                }
                // puissance illisible: relue à droite sur la capture d'origine
                if (name != null && power == null) {
                    val leftmost = rowW.first()
                    val z = Rect(740, leftmost.ly - 20, 1060, leftmost.ly + leftmost.h + 20)
                    val digits = ocr.words(page.shots[leftmost.s].bmp, z, scale = 2)
                        .joinToString("") { it.text }
                    power = Regex("^(\\d{1,3})").find(digits)?.groupValues?.get(1)?.toIntOrNull()
                }
                if (name != null && power != null) attacks.put(JSONObject().put("nom", name).put("puissance", power))
            }
            if (attacks.length() > 0) {
                // The first complete line is the fast attack. Every later line is a charged
                // attack.
                res.put("attaque_rapide", attacks.getJSONObject(0))
                res.put("attaques_chargees", JSONArray((1 until attacks.length()).map { attacks.getJSONObject(it) }))
            }
        }

        // Distance
        ws.firstOrNull { it.p == "DISTANCE" }?.let { d ->
            val dist = ws.firstOrNull { abs(it.y - d.y) < 20 && it.text.matches(Regex("[\\d,.]+")) }
            dist?.let { num(it.text)?.let { km -> res.put("distance_km", km) } }
        }

        // Ressources
        resources(ws, res)

        // Forme/costume depuis le bandeau de l'en-tête
        headerForm(top)?.let {
            it.formId?.let { f -> res.put("form_id", f) }
            it.costumeId?.let { c -> res.put("costume_id", c) }
            it.brut?.let { b -> res.put("form_brut", b) }
        }

        // Capture
        val capture = ws.firstOrNull { w -> CATCH_WORDS.any { w.p.startsWith(it) } && w.y > (arenes?.y ?: 1400) }
        if (capture != null) {
            res.put("capture", capture.text)
            // Lieu = lignes sous le mot de capture, jusqu'à la date
            val lot = ws.filter { (it.y - capture.y) in 21..329 && it.x < 900 }
            var lieu: String? = null
            for (line in Txt.lines(lot)) {
                val dm = DATE_RE.find(line.text)
                // The first line holding a date ends the place. Lines after it are ignored.
                if (dm != null) { res.put("date", dm.value); break }
                lieu = if (lieu == null) line.text else "$lieu ${line.text}"
            }
            if (lieu != null) res.put("lieu", lieu)
        }

        return res
    }

    /** Le nombre au-dessus d'un libellé: chiffres regroupés en blocs, bloc le plus centré sur le libellé. */
    private fun numberAbove(ws: List<Word>, word: Word): Int? {
        val toutes = ws.filter { (word.y - it.y) in 25..110 && it.text.any { c -> c.isDigit() } }
            .sortedBy { it.x }
        if (toutes.isEmpty()) return null
        // mots à moins de 40 px l'un de l'autre = un même nombre
        val blocs = mutableListOf<MutableList<Word>>()
        for (w in toutes) {
            // A word less than 40 px from the end of the previous one joins its block, so digit
            // groups split by OCR form a single number.
            if (blocs.lastOrNull()?.last()?.let { last -> w.x - (last.x + last.w) < 40 } == true) blocs.last().add(w) else blocs.add(mutableListOf(w))
        }
        // blocs has at least one entry here, because toutes is not empty.
        val pick = blocs.minByOrNull { abs((it.first().x + it.last().x + it.last().w) / 2f - word.cx) }!!
        // The chosen block's center must lie within 200 px of the label's center.
        if (abs((pick.first().x + pick.last().x + pick.last().w) / 2f - word.cx) > 200) return null   // trop loin du libellé
        // Values longer than 9 digits are rejected so the Int conversion cannot overflow.
        return pick.joinToString("") { it.text }.filter { c -> c.isDigit() }.takeIf { it.isNotEmpty() && it.length <= 9 }?.toIntOrNull()
    }

    /** Coûts (nombres) à droite d'un bouton. */
    private fun costsRight(ws: List<Word>, button: Word): List<Int> {
        val bloc = ws.filter { abs(it.y - button.y) < 30 && it.x > button.x + button.w + 20 }.sortedBy { it.x }
        val parts = mutableListOf<StringBuilder>(); var prevEnd = -1000
        for (w in bloc) {
            // Des blocs de chiffres collés forment un même nombre.
            val d = w.text.filter { it.isDigit() }
            if (d.isEmpty()) { prevEnd = -1000; continue }
            // Digit words less than 40 px apart continue the current number. A word without digits
            // resets prevEnd, so the next digits start a new number.
            if (w.x - prevEnd < 40 && parts.isNotEmpty()) {
                // au-delà de 3 chiffres, le reste commence un nouveau nombre
                parts.last().append(d.take(3))
                if (d.length > 3) parts.add(StringBuilder(d.drop(3)))
            } else parts.add(StringBuilder(d))
            prevEnd = w.x + w.w
        }
        // Numbers are capped at 9 digits so toIntOrNull stays within Int range instead of
        // returning null.
        return parts.mapNotNull { it.toString().take(9).toIntOrNull() }
    }

    /** Ressources et coûts: poussières, bonbons, méga-énergie, énergie de forme, boutons. */
    private fun resources(ws: List<Word>, res: JSONObject) {
        // libellé accolé à droite d'un mot Bonbon
        fun candyOf(label: Word) = ws
            .filter { abs(it.y - label.y) < 15 && (it.x - label.x - label.w) in 1..39 }
            .minByOrNull { it.x }?.p

        ws.firstOrNull { it.p.startsWith("POUSSIERE") }?.let { p ->
            numberAbove(ws, p)?.let { res.put("poussieres", it) }
        }
        // bonbons L: « L » accolé, libellé finissant par L, ou libellé « L… » d'un autre bonbon
        val bonbons = ws.filter { it.p.startsWith("BONBON") }
        for (bb in bonbons) {
            val candy = candyOf(bb)
            // This is L candy if an L follows within 29 px, if the label itself ends in L, or if
            // its neighbor reads "L" plus the neighbor of another Bonbon label.
            val isXl = ws.any { it.p == "L" && abs(it.y - bb.y) < 15 && (it.x - bb.x - bb.w) in 1..29 } ||
                bb.p.endsWith("L") ||
                (candy != null && candy.length > 1 && candy.startsWith("L") &&
                    bonbons.any { other -> other !== bb && candyOf(other) == candy.drop(1) })
            numberAbove(ws, bb)?.let { n ->
                val k = if (isXl) "bonbons_l_nb" else "bonbons_nb"
                // The first value found for each key is kept.
                if (!res.has(k)) res.put(k, n)
            }
        }
        // méga-énergie (X ou Y) et espèce associée
        val megaLabels = ws.filter { it.p.startsWith("MEGAEN") }
        for (l in megaLabels) {
            val e = numberAbove(ws, l) ?: continue
            // A Y within 40 px after the label selects the Y energy key.
            val cle = if (ws.any { it.p == "Y" && abs(it.y - l.y) < 15 && it.x - l.x - l.w in 1..40 }) "mega_energie_y" else "mega_energie"
            if (res.has(cle)) continue
            res.put(cle, e)
            if (!res.has("mega_espece")) {
                // espèce sur la même ligne, sinon juste dessous
                val row = ws.filter { abs(it.y - l.y) < 15 && it.x > l.x + l.w && it.p != "Y" && it.p != "X" && it.p.length >= 3 }
                val under = ws.filter { (it.y - l.y) in 20..60 && abs(it.cx - l.cx) < 180 && it.p.length >= 3 }
                val pick = (if (row.isNotEmpty()) row else under).minByOrNull { it.x }
                pick?.let { res.put("mega_espece", it.text) }
            }
        }
        // énergie de forme: libellé ENERGIE en capitales avec un nombre au-dessus, hors énergie méga
        val energies = ws.filter { w ->
            w.p.startsWith("ENERGIE") && w.text == w.text.uppercase() && numberAbove(ws, w) != null &&
                ws.none { it.p.endsWith("MEGA") && abs(it.y - w.y) < 15 && w.x - it.x - it.w in -5..40 }
        }
        // The first two labels in page order are kept, then ordered left to right. The leftmost
        // gets energie_forme.
        energies.take(2).sortedBy { it.x }.forEachIndexed { i, l ->
            val key = if (i == 0) "energie_forme" else "energie_forme_2"
            res.put(key, numberAbove(ws, l))
            // nom: mots accolés au libellé, puis mots en capitales juste dessous
            val row = mutableListOf(l)
            for (w in ws.filter { abs(it.y - l.y) < 15 && it.x > l.x }.sortedBy { it.x }) {
                // A gap of more than 40 px ends the name on the label's row.
                if (w.x - row.last().let { it.x + it.w } > 40) break
                row.add(w)
            }
            val cx = (row.first().x + row.last().let { it.x + it.w }) / 2f
            val below = ws.filter { (it.y - l.y) in 25..60 && abs(it.cx - cx) < 150 && it.text == it.text.uppercase() && it.text.any(Char::isLetter) }
                .sortedBy { it.x }
            res.put("${key}_nom", (row + below).joinToString(" ") { it.text })
        }
        // Bouton de changement de forme: CHANGER au-dessus de FORME, sinon FUSIONNER
        var formButton = ws.firstOrNull { it.p == "CHANGER" && it.x < 600 && ws.any { o -> o.p == "FORME" && (o.y - it.y) in 0..80 && abs(o.x - it.x) < 200 } }
        if (formButton == null) formButton = ws.firstOrNull { it.p == "FUSIONNER" && it.x < 600 }
        formButton?.let {
            val couts = costsRight(ws, it)
            // The first number right of the button is the first cost and the second is the next.
            // Missing numbers leave their keys unset.
            couts.getOrNull(0)?.let { c -> res.put("cout_forme_energie", c) }
            couts.getOrNull(1)?.let { c -> res.put("cout_forme_bonbons", c) }
        }
        ws.firstOrNull { it.p.startsWith("RECHARGER") }?.let {
            val couts = costsRight(ws, it)
            couts.getOrNull(0)?.let { c -> res.put("cout_recharge_poussieres", c) }
            couts.getOrNull(1)?.let { c -> res.put("cout_recharge_bonbons", c) }
        }
        ws.firstOrNull { it.p == "PURIFIER" && it.x < 600 }?.let {
            res.put("obscur_purifie", "obscur")
            val couts = costsRight(ws, it)
            couts.getOrNull(0)?.let { c -> res.put("cout_purification_poussieres", c) }
            couts.getOrNull(1)?.let { c -> res.put("cout_purification_bonbons", c) }
        }
        ws.firstOrNull { it.p.startsWith("MEGAEVO") }?.let { m ->
            costsRight(ws, m).firstOrNull()?.let { res.put("cout_mega_energie", it) }
        }
        // Bouton NOUVELLE ATTAQUE
        ws.firstOrNull { it.p == "NOUVELLE" }?.let {
            val couts = costsRight(ws, it)
            couts.getOrNull(0)?.let { c -> res.put("cout_attaque_poussieres", c) }
            couts.getOrNull(1)?.let { c -> res.put("cout_attaque_bonbons", c) }
        }
    }

    /** Assemble les captures successives d'une fiche défilée en une seule liste de mots. */
    inner class Assembler(first: Frame, firstWords: List<Word>) {
        val shots = mutableListOf(first)
        private val local = mutableListOf(firstWords)
        private val footer = Layout.footer(first)
        val words = firstWords.filter { it.y < footer }.toMutableList()
        var offset = 0

        /** Décalage vertical avec la capture précédente: vote des mots communs, sinon comparaison d'images. */
        private fun shiftOf(cur: Frame, curWords: List<Word>): Int {
            // Each vote is the old y minus the new y of a word with the same normalized text (at
            // least 3 characters) in the same column within 15 px. A downward scroll gives
            // positive votes.
            val votes = local.last().flatMap { o ->
                curWords.filter { it.p.length >= 3 && it.p == o.p && abs(o.x - it.x) < 15 && o.y < footer }.map { o.y - it.y }
            }.sorted()
            if (votes.isNotEmpty()) {
                // This is the mode with a 6 px tolerance. A single vote is not trusted.
                val shift = votes.maxBy { v -> votes.count { u -> abs(v - u) <= 6 } }
                if (votes.count { u -> abs(shift - u) <= 6 } >= 2) return shift   // au moins deux votes concordants
            }
            // If the image match scores 0.8 or less, the shift is 0, which add treats as no
            // scroll.
            return Vision.shift(shots.last(), cur, 300, footer).let { (d, s) -> if (s > 0.8) d else 0 }
        }

        /** Lit les mots de la capture puis l'ajoute. */
        suspend fun add(cur: Frame): Boolean = add(cur, ocr.words(cur.bmp))

        /** Ajoute une capture OCRisée si elle a défilé vers le bas. */
        fun add(cur: Frame, curWords: List<Word>): Boolean {
            val shift = shiftOf(cur, curWords)
            // A shift of 5 px or less, or a negative one, leaves the assembly unchanged and
            // returns false.
            if (shift <= 5) return false                   // pas de défilement
            // The boundary is computed before the offset grows, so it marks where the previous
            // captures ended in page coordinates. For example, with a footer at 2000 and a 600 px
            // scroll from offset 0, a word at local y 1500 lands at 2100, past the boundary, and
            // is added as is. One at local y 900 lands at 1500 and is added only if it overlaps
            // nothing already placed.
            val prevEnd = footer + offset   // frontière dans le repère global
            offset += shift
            // This must be read before shots.add, so that idx equals the index the new capture
            // will get.
            val idx = shots.size
            // In added words, y is the page coordinate, s is the index of the capture, and ly is
            // the y inside that capture. Re-reading a region must use shots[s] and ly, never y.
            words.addAll(curWords.filter { it.y < footer && it.y + offset >= prevEnd }
                .map { it.copy(y = it.y + offset, s = idx, ly = it.y) })
            // au-dessus de la frontière, seuls les mots qui ne recouvrent aucun mot déjà placé sont ajoutés
            val garde = words.toList()
            words.addAll(
                curWords.filter {
                    it.y < footer && it.y + offset < prevEnd && it.p.isNotEmpty() &&
                        garde.none { v -> v.x < it.x + it.w && it.x < v.x + v.w && v.y < it.y + offset + it.h && it.y + offset < v.y + v.h }
                }.map { it.copy(y = it.y + offset, s = idx, ly = it.y) })
            // Words stay sorted by y then x, so every firstOrNull lookup in parse returns the
            // topmost match.
            words.sortWith(compareBy({ it.y }, { it.x }))
            shots.add(cur)
            local.add(curWords)
            return true
        }

        /** Reconstruit l'assemblage à partir d'une nouvelle capture du haut. */
        fun rebase(top: Frame, topWords: List<Word>): Assembler = Assembler(top, topWords).also { a -> shots.indices.forEach { a.add(shots[it], local[it]) } }
    }

}
