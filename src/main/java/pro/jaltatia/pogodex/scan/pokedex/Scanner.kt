package pro.jaltatia.pogodex.scan.pokedex

import android.graphics.Bitmap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds one fiche across successive frames: OCR, header detection,
 * merging sections captured at different scroll positions, completeness
 * checks, scroll guidance and persistence.
 *
 * When [skipDone] is on, a fiche already in the store never becomes the
 * session: when it shows up, the current session is dropped and the fiche
 * is reported as already saved.
 */
class Scanner(private val store: Store) {

    private var session: Session? = null
    /** Skip fiches already saved (set by the caller). */
    var skipDone = false

    fun reset() {
        session = null
    }

    fun process(frame: Frame): Result {
        val small = Small.of(frame.bitmap)
        val words = Ocr.words(frame.bitmap).filter { it.t >= Geo.top }
        val header = findHeader(words)
        var s = session

        if (header == null) {
            val visible = words.any {
                it.plain.startsWith("ATTRAP") || it.plain.startsWith("ALERTE") || it.plain == "TOUT"
            }
            if (s == null) return Result(if (visible) State.NOT_TOP else State.NO_FICHE)
            val shift = s.last?.let { small.shiftFrom(it) }
            if (shift == null) {
                // The frame can't be matched to the previous one: ask the
                // user to scroll back up to the header.
                return Result(
                    State.LOST, s.number, s.name, "remonte un peu",
                )
            }
            // Without a header the offset is carried forward by the shift measured against the
            // previous frame, so errors accumulate until a header is seen again.
            s.offset += shift
        } else {
            val (n, name, hy) = header
            if (s == null || s.number != n) {
                // New fiche visible: skip it if the user asked for only the
                // ones not yet recorded, otherwise it becomes the session.
                if (skipDone && store.has(n)) {
                    // Dropping the session discards any progress on the fiche that was being
                    // built.
                    this.session = null
                    return Result(State.ALREADY, n, name, "déjà enregistrée")
                }
                s = Session(n, name, hy).also { this.session = it }
            }
            // Anchors frame to document coordinates on the header: if the header was first seen at
            // y=300 and is now at y=200, offset is 100 and frame y=200 maps to document y=300.
            s.offset = s.headerY - hy
        }

        // Stored after the offset is settled so the next header-less frame is compared with this
        // one.
        s.last = small
        merge(s, frame, words)
        return status(s, frame)
    }

    // ---- header (fiche identity) ----

    /**
     * First tall 4-digit number (1..1100) with a name to its right on the
     * same line. Only looked for when an ALERTE or VU( label is visible.
     */
    private fun findHeader(words: List<Word>): Triple<Int, String, Int>? {
        val hasTabs = words.any { it.plain.startsWith("ALERTE") || it.plain.startsWith("VU(") }
        if (!hasTabs) return null
        for (w in words) {
            if (!w.plain.matches(Regex("\\d{4}"))) continue
            if (w.h < Geo.px(40)) continue
            val n = w.plain.toInt()
            if (n !in 1..1100) continue
            val right = words.filter {
                abs(it.t - w.t) < Geo.px(25) && it.l > w.r &&
                    it.plain.any { c -> c.isLetter() }
            }.sortedBy { it.l }
            if (right.isEmpty()) continue
            return Triple(
                n,
                right.joinToString(" ") { it.text },
                w.t,
            )
        }
        return null
    }

    // ---- merging ----

    private fun merge(s: Session, f: Frame, words: List<Word>) {
        val off = s.offset
        s.coverage.add((Geo.top + off)..(f.h + off))
        for (w in words) {
            val shifted = w.shifted(off)
            // Key rounds centre x and document top to Geo.px(20) cells, so the same word read in
            // several frames is stored once; the first reading is kept.
            val k = w.plain + "_" + (w.cx / Geo.px(20)) + "_" + (shifted.t / Geo.px(20))
            s.words.putIfAbsent(k, shifted)
        }

        // Gender and types are read on the ALERTE line.
        words.firstOrNull { it.plain.startsWith("ALERTE") }?.let { alert ->
            if (s.alertY == null) s.alertY = alert.t + off
            // Types are read only in the frame where gender is first found and are not updated
            // afterwards.
            if (s.gender == null) Analyzer.gender(f, alert.t)?.let {
                s.gender = it
                s.types = words.filter {
                    abs(it.t - alert.t) < Geo.px(25) && !it.plain.startsWith("ALERTE")
                    && !it.plain.startsWith("DESACTIV") && !it.plain.startsWith("ACTIV")
                }.map { t -> t.text }
            }
        }

        // "VU(" header: seen (left) and caught (right) under it.
        words.firstOrNull { it.plain.startsWith("VU(") }?.let { vu ->
            val nums = words.filter {
                val d = it.t - vu.t
                d in Geo.px(20)..Geo.px(110) && it.plain.all { c -> c.isDigit() }
            }.sortedBy { it.l }
            // Seen is the leftmost number under the label and caught the rightmost, read only when
            // two numbers are found; the first values read are kept.
            if (nums.isNotEmpty() && s.seen == null) s.seen = nums.first().plain.toIntOrNull()
            if (nums.size > 1 && s.caught == null) s.caught = nums.last().plain.toIntOrNull()
        }

        // Grids.
        for (kind in Kind.entries) {
            val (cases, partials) = Analyzer.grid(f, kind)
            for (obs in cases) {
                val docY = obs.y0 + off
                // A case of the same kind and column within Geo.px(30) in document y is taken to
                // be the same case.
                val existing = s.tiles.find {
                    it.obs.kind == kind && it.obs.col == obs.col && abs(it.y0 - docY) < Geo.px(30)
                }
                if (existing == null) {
                    s.tiles.add(TileRec(obs, docY, obs.y1 + off, f.crop(obs.x0, obs.y0, obs.x1, obs.y1)))
                } else if (obs.occluded < existing.obs.occluded
                    || (existing.obs.state == "inconnu" && obs.state != "inconnu")
                ) {
                    existing.obs = obs
                    existing.thumb = f.crop(obs.x0, obs.y0, obs.x1, obs.y1)
                }
            }
            for (p in partials) s.partials.add(p.copy(y0 = p.y0 + off, y1 = p.y1 + off))
        }
    }

    // ---- completeness / sync ----

    private fun tabsY(s: Session): Int? {
        val alert = s.alertY ?: return null
        return s.words.values
            .filter { it.plain.startsWith("ATTRAP") && it.t > alert + Geo.px(150) }
            .minOfOrNull { it.t }
    }

    private fun endY(s: Session): Int? =
        s.words.values.filter { it.plain == "TOUT" }.minOfOrNull { it.t }

    private fun status(s: Session, f: Frame): Result {
        val viewTop = Geo.top + s.offset

        val end = endY(s)
        val tabs = tabsY(s)
        val upperBound = end ?: Int.MAX_VALUE

        // A partial slice below the header is still missing when no captured
        // range covers a whole tile at its place.
        val unresolved = s.partials.filter { p ->
            val rise = if (p.kind == Kind.FORM) Geo.formH.last else Geo.variantH.last
            p.y0 > s.headerY + Geo.px(50) && p.y0 < upperBound &&
                s.coverage.none { r ->
                    if (p.cutTop) {
                        // A tile cut at its top needs one range covering a full tile height ending
                        // at its bottom, with 5 px margins: y1=1000 and rise=200 need a range
                        // spanning 795..1005.
                        r.first <= p.y1 - rise - 5 && r.last >= p.y1 + 5
                    } else {
                        r.first <= p.y0 - 5 && r.last >= p.y0 + rise + 5
                    }
                }
        }

        // First gap in the captured coverage below the header; if it starts
        // above the current view, the user has to scroll up.
        val sorted = s.coverage.sortedBy { it.first }
        var reach = s.headerY
        var missingTo: Int? = null
        for (r in sorted) {
            // Only the first gap below the header counts, and gaps starting at or past the TOUT
            // line are ignored.
            if (r.first > reach + 1 && missingTo == null && reach < upperBound) missingTo = reach
            reach = maxOf(reach, r.last)
        }
        // A gap below the current view is filled by scrolling on, so only a gap above it asks to
        // go up.
        if (missingTo != null && missingTo < viewTop) return statusRes(s, State.NEED_UP, "remonte un peu ↑")

        if (unresolved.any { it.cutTop && it.y0 < viewTop + Geo.px(40) })
            return statusRes(s, State.NEED_UP, "remonte un peu ↑")

        // The fiche cannot finish until the TOUT line, the ATTRAP tabs and the gender have all
        // been read.
        if (end == null || tabs == null || s.gender == null) return statusRes(s, State.NEED_DOWN, "fais défiler ↓")

        if (unresolved.isNotEmpty()) return statusRes(s, State.NEED_DOWN, "descends un peu ↓")

        // Saved once per session; later frames keep reporting COMPLETE without writing again.
        if (!s.saved) {
            finish(s, tabs, end)
            s.saved = true
        }
        return statusRes(s, State.COMPLETE, "fiche complète ✓")
    }

    private fun statusRes(s: Session, state: State, msg: String) = Result(state, s.number, s.name, msg)

    // ---- persistence ----

    private fun finish(s: Session, tabs: Int, end: Int) {
        // finish is only reached with tabs set, which requires alertY, so the 0 fallback is not
        // hit from status.
        val alert = s.alertY ?: 0
        val files = LinkedHashMap<String, Bitmap>()

        val data = JSONObject()
        data.put("numero", s.number)
        data.put("nom", s.name)
        data.put("types", JSONArray(s.types))
        data.put("vus", s.seen ?: JSONObject.NULL)
        data.put("attrapes", s.caught ?: JSONObject.NULL)
        val g = s.gender
        data.put("genres", JSONObject()
            .put("male", g?.male == true)
            .put("femelle", g?.female == true)
            .put("asexue", g?.genderless == true))

        val formes = JSONArray()
        var fi = 0
        // Forms are the tiles between the header and the ALERTE line.
        finishOrdered(s, Kind.FORM, s.headerY, alert).forEach { t ->
            fi++
            formes.put(JSONObject().put("index", fi).put("etat", t.obs.state).put("uniformite", t.obs.uniformity))
            files["forme_%02d".format(fi)] = t.thumb
        }
        data.put("formes", formes)

        // Variants.
        val grille = finishOrdered(s, Kind.VARIANT, tabs + Geo.px(40), end)
        val rubanTotal = s.words.values.filter {
            // Ribbon text excludes TOUT and any word lying inside a variant tile, which belongs to
            // that tile's label.
            it.t in (tabs + Geo.px(60))..end && it.plain != "TOUT" &&
                grille.none { t -> t.obs.x0 <= it.cx && it.cx <= t.obs.x1 && it.t in (t.y0 - 5)..(t.y1 + 5) }
        }
        // Words are grouped into Geo.px(30) bands; each line sits at its topmost word and reads
        // left to right.
        val lignes = rubanTotal.groupBy { it.t / Geo.px(30) }
            .map { it.value.minOf { w -> w.t } to it.value.sortedBy { w -> w.l }.joinToString(" ") { w -> w.text } }
            .sortedBy { it.first }

        val variantes = JSONArray()
        val sections = JSONObject()
        for (t in grille) {
            // Bucket by the most recent section label above the case.
            val etiquette = lignes.lastOrNull { it.first < t.y0 }?.second ?: "variantes"
            // A tile with no ribbon line above it falls under the default "variantes" bucket.
            if (etiquette == "variantes") {
                val idx = variantes.length() + 1
                // The label is made of the words in the bottom band of the
                // case; when none were read (except for the first case), the
                // bottom strip of the thumbnail is read again.
                val labelWords = s.words.values.filter {
                    it.cx in t.obs.x0..t.obs.x1 && it.t in (t.y1 - Geo.px(80))..t.y1
                }
                var label = labelWords.sortedBy { it.l }.joinToString(" ") { w -> w.text }
                // The first case is skipped because an empty label already maps to "normal" for
                // index 1.
                if (label.isEmpty() && idx > 1) {
                    // The thumbnail must be at least Geo.px(80) tall, or createBitmap throws.
                    val strip = Bitmap.createBitmap(
                        t.thumb, 0, t.thumb.height - Geo.px(80),
                        t.thumb.width, Geo.px(80),
                    )
                    label = Ocr.label(strip)
                }
                variantes.put(JSONObject()
                    .put("index", idx).put("cle", variantKey(label, idx))
                    .put("libelle", label)
                    .put("etat", t.obs.state).put("uniformite", t.obs.uniformity))
                files["variante_%02d".format(idx)] = t.thumb
            } else {
                val lst = sections.optJSONArray(etiquette) ?: JSONArray().also { sections.put(etiquette, it) }
                lst.put(JSONObject().put("index", lst.length() + 1).put("etat", t.obs.state).put("uniformite", t.obs.uniformity))
                // File name comes from the section label with runs of non-letters and non-digits
                // turned into "_", and a 1-based index: "Tenue spéciale" gives
                // "tenue_spéciale_01".
                files["%s_%02d".format(etiquette.lowercase().replace(Regex("[^\\p{L}\\d]+"), "_"), lst.length())] = t.thumb
            }
        }
        data.put("variantes", variantes)
        data.put("sections", sections)

        store.save(s.number, data, files)
    }

    private fun finishOrdered(s: Session, kind: Kind, from: Int, to: Int) =
        s.tiles.filter { it.obs.kind == kind && it.y0 > from && it.y1 < to }
            .sortedWith(compareBy({ it.y0 / Geo.px(40) }, { it.obs.col }))

    companion object {
        private val KEYS = listOf(
            "CHROMATIQU" to "chromatique",
            "100" to "100%",
            "CHANCEUX" to "chanceux",
            "XXL" to "xxl",
            "XXS" to "xxs",
            "OBSCUR" to "obscur",
            "PURIFI" to "purifie",
            "MEGA" to "mega",
            "G-MAX" to "gigamax",
            "GMAX" to "gigamax",
            "DYNAMAX" to "dynamax",
        )

        fun variantKey(label: String, n: Int): String {
            val norm = Word(label, 0, 0, 0, 0).plain.replace(" ", "")
            // First match wins; "100" may appear anywhere, other needles must start the label.
            KEYS.firstOrNull { (needle, _) ->
                if (needle == "100") needle in norm else norm.startsWith(needle)
            }?.let { return it.second }
            // Unrecognized label: the first case is "normal", the others keep
            // the raw label, or "case<n>" when it is empty.
            return when {
                n == 1 -> "normal"
                label.isEmpty() -> "case$n"
                else -> label
            }
        }
    }
}
