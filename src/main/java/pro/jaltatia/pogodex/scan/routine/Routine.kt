package pro.jaltatia.pogodex.scan.routine

import android.graphics.RectF

/**
 * Étape d'une routine : attente de [delayMs], contrôle facultatif de l'écran (miniature [image] du
 * dossier de la routine, écart maximal [threshold], [words] à lire), puis le geste [points].
 * [ignore] : zones de l'écran exclues du contrôle, en fractions de sa largeur et de sa hauteur.
 */
data class Step(
    val label: String,
    val delayMs: Long,
    val check: Boolean,
    val image: String?,
    val threshold: Float,
    val words: List<String>,
    val ignore: List<RectF>,
    val points: List<Pt>,
)

/** Routine enregistrée sur un écran de [screenW]×[screenH] pixels. */
data class Routine(
    val name: String,
    val screenW: Int,
    val screenH: Int,
    val steps: List<Step>,
    val pauseBetweenMs: Long,
)
