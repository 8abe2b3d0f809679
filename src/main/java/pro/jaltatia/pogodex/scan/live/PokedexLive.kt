package pro.jaltatia.pogodex.scan.live

import android.content.Context
import pro.jaltatia.pogodex.scan.pokedex.Frame
import pro.jaltatia.pogodex.scan.pokedex.Geo
import pro.jaltatia.pogodex.scan.pokedex.Scanner
import pro.jaltatia.pogodex.scan.pokedex.State
import pro.jaltatia.pogodex.scan.pokedex.Store
import pro.jaltatia.pogodex.scan.video.CaptureService

/**
 * Scan du Pokédex fiche par fiche en direct : la classification des écrans
 * et les consignes viennent de [Scanner] ; ici on ne fait que décoder les
 * frames, afficher le titre et la consigne, et compter les fiches
 * enregistrées via [Store].
 */
internal class PokedexLive(
    private val app: Context,
    private val capture: CaptureService,
) {
    private val store = Store(app)

    suspend fun run() {
        val scanner = Scanner(store)
        var countSaved = 0
        var lastSaved: Int? = null
        LiveScan.directive(
            "Ouvrez une fiche du Pokédex (onglet POKÉMON du Pokédex), puis faites défiler",
            LiveBanner.Hint.WAIT
        )
        LiveScan.stableFrames(capture, { Geo.px(1000) }, { Geo.h - Geo.px(300) }) { fr ->
            if (Geo.w != fr.width || Geo.h != fr.height) Geo.init(fr.width, fr.height)
            val r = scanner.process(Frame(fr.bmp))
            // The number is zero-padded to four digits, for example 25 gives "0025 <name>". With
            // no number the title is empty and the header falls back to "Pokédex".
            val title = r.number?.let { String.format("%04d %s", it, r.name) } ?: ""
            // Compte des fiches complétées pendant cette session.
            if (r.state == State.COMPLETE && r.number != lastSaved) {
                countSaved += 1
                lastSaved = r.number
            }
            LiveScan.header(title.ifEmpty { "Pokédex" }, false, "$countSaved enreg.")
            val (text, hint) = when (r.state) {
                State.NO_FICHE -> "En attente d'une fiche du Pokédex…" to LiveBanner.Hint.WAIT
                State.NOT_TOP -> "Remontez en haut de la fiche ↑" to LiveBanner.Hint.UP
                State.LOST, State.NEED_UP -> "Remontez un peu ↑" to LiveBanner.Hint.UP
                // For this state the text comes from the scanner's detail.
                State.NEED_DOWN -> r.detail to LiveBanner.Hint.DOWN
                State.COMPLETE -> "✓ Fiche complète — passez à la suivante →" to LiveBanner.Hint.DONE
                State.ALREADY -> "✓ Déjà enregistrée — passez à la suivante →" to LiveBanner.Hint.DONE
            }
            LiveScan.directive(text, hint)
        }
    }
}
