package pro.jaltatia.pogodex.scan.live

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import org.json.JSONArray
import pro.jaltatia.pogodex.scan.Fiche
import pro.jaltatia.pogodex.scan.Frame
import pro.jaltatia.pogodex.scan.Grid
import pro.jaltatia.pogodex.scan.Layout
import pro.jaltatia.pogodex.scan.Ocr
import pro.jaltatia.pogodex.scan.ScanConfig
import pro.jaltatia.pogodex.scan.Txt
import pro.jaltatia.pogodex.scan.Word
import pro.jaltatia.pogodex.scan.video.CaptureService

private class PokemonLive(
    private val app: Context,
    private val capture: CaptureService,
    private val ocr: Ocr,
    private val fiche: Fiche,
    private val pokemod: Boolean
) {
    /**
     * Recapture le haut de la fiche (frame nettoyée si possible, sinon [f]), relit l'OCR et
     * vérifie que l'ancre n'a pas bougé par rapport à [anchor].
     * Renvoie null sur une grille ou si l'écran a bougé.
     */
    private suspend fun topGrab(f: Frame, anchor: Word): Triple<Frame, List<Word>, Word>? {
        val frame = LiveScan.cleanGrab(capture) ?: f
        val words = ocr.words(frame.bmp)
        if (isGrid(words)) return null
        val found = anchorOf(words, frame)
        if (found != null && abs(found.y - anchor.y) <= ScanConfig.topTolerance) {
            return Triple(frame, words, found)
        }
        Log.d("PogodexLive", "haut de fiche : l'\u00e9cran a boug\u00e9 pendant la capture, nouvel essai")
        return null
    }

    private fun debugTop(f: Frame, words: List<Word>) {
        // Any failure while writing the debug dump is swallowed.
        runCatching {
            val dir = app.getExternalFilesDir("debug") ?: return
            dir.mkdirs()
            FileOutputStream(File(dir, "live_top.jpg")).use { f.bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            File(dir, "live_top_mots.json").writeText(JSONArray(words.map { it.toJson() }).toString(0))
        }
    }

    private fun isGrid(words: List<Word>): Boolean {
        // Three or more IV matches means a grid of several entries rather than one sheet.
        return words.count { Grid.IVS_RE.containsMatchIn(it.text) } >= 3
    }

    private suspend fun anchorOf(words: List<Word>, f: Frame): Word? {
        if (!pokemod) {
            return words.firstOrNull { it.p == "PV" && it.y in Layout.pvBand(f) }
        }
        val band = Layout.ivBand(f)
        val direct = words.firstOrNull { Grid.IVS_RE.containsMatchIn(it.text) && it.y in band }
        if (direct != null) return direct
        // A screen with no "PV" word is not a sheet, so the second OCR pass is skipped.
        if (words.none { it.p == "PV" }) return null
        // Bande des IV manquée par l'OCR plein écran : relecture ciblée de cette bande
        val sub = Rect(100, maxOf(0, band.first), 900, minOf(f.height, band.last + 60))
        return ocr.words(f.bmp, sub, 2)
            .firstOrNull { Grid.IVS_RE.containsMatchIn(it.text) && it.y in band }
    }

    private fun topId(words: List<Word>, a: Word): TopId {
        val lines = words.filter { if (pokemod) (it.y - a.y) in 100..230 else abs(it.y - a.y) < 15 }
        // Words are joined left to right with spaces removed, so "123 / 456 PV" split across words
        // still matches. Group 2 is the max HP.
        val pv = ("""(\d{1,4})/(\d{1,4})PV""").toRegex().find(lines.sortedBy { it.x }.joinToString("") { it.text }.replace(" ", ""))
            ?.groupValues?.get(2)?.toIntOrNull()
        val (poids, taille) = fiche.bodySize(words)

        if (!pokemod) {
            val rough = words.filter {
                val above = a.y - it.y
                above in 60..330 && it.x in 121..879 && it.h >= 28
            }
            // Le nom est la ligne aux mots les plus hauts
            val roughName = Txt.lines(rough)
                .maxByOrNull { line -> line.words.maxOf { it.h } }
                ?.words.orEmpty().joinToString("") { it.p }
                .filter { it.isLetter() }
            return TopId(ivs = null, name = roughName, pvMax = pv, poids = poids, taille = taille)
        }

        val nearIv = words.filter { abs(it.y - a.y) < 30 && it.x < 900 }
        val label = Grid.parseLabel(nearIv.plus(a).distinct().sortedBy { it.x })
        val nameRough = words.filter {
            val above = a.y - it.y
            above in 41..139 && it.x in 121..879 && it.h > 35
        }
        val nameLetters = nameRough.joinToString("") { it.p }.filter { it.isLetter() }
        return TopId(ivs = label.ivs, name = nameLetters, niveau = label.niveau, pvMax = pv, poids = poids, taille = taille)
    }

    private fun same(a: TopId?, b: TopId): Boolean {
        val base = a ?: return false
        // Weight and height decide when both are read on both sides. If both match, it is the same
        // Pokémon. If both differ, it is not. If only one differs, the other fields decide.
        if (base.poids != null && b.poids != null && base.taille != null && b.taille != null) {
            if (base.poids == b.poids && base.taille == b.taille) return true
            if (base.poids != b.poids && base.taille != b.taille) return false
        }
        if (base.ivs != null && b.ivs != null && base.ivs != b.ivs) {
            // Differing IVs are tolerated only as a likely OCR slip, and only when both names
            // exist to confirm the match.
            if (base.name.isEmpty() || b.name.isEmpty() || !ivsClose(base.ivs, b.ivs)) return false
        }
        if (base.niveau != null && b.niveau != null && base.niveau != b.niveau) return false
        if (base.pvMax != null && b.pvMax != null && base.pvMax != b.pvMax) return false
        if (base.name.isNotEmpty() && b.name.isNotEmpty())
            // The allowed distance is max(1, shorter length / 4). For example, two 8-letter names
            // may differ by 2.
            return base.name == b.name || distance(base.name, b.name) <= maxOf(1, minOf(base.name.length, b.name.length) / 4)
        // Without names, the IVs must be equal and either the level or the max HP must match and
        // be non-null.
        return base.ivs == b.ivs && ((base.niveau != null && base.niveau == b.niveau) || (base.pvMax != null && base.pvMax == b.pvMax))
    }

    /** Vrai si les IV ne diffèrent que par un chiffre en trop ou en moins sur une seule valeur. */
    private fun ivsClose(a: List<Int>, b: List<Int>): Boolean {
        if (a.size != b.size) return false
        val diff = a.indices.filter { a[it] != b[it] }
        if (diff.size != 1) return diff.isEmpty()
        val sa = a[diff[0]].toString()
        val sb = b[diff[0]].toString()
        // Only a single differing value counts, and one must be the other with a digit added or
        // lost. For example, 1 versus 15 is close, while 14 versus 15 is not.
        return sa.length != sb.length && (sa in sb || sb in sa)
    }
}
