package pro.jaltatia.pogodex.pilot

import android.content.Context
import kotlinx.coroutines.channels.Channel
import pro.jaltatia.pogodex.coords.Favorites
import pro.jaltatia.pogodex.coords.GpsJoystick
import kotlin.random.Random

/** Parcourt des cercles concentriques autour de `center`, du rayon `circleStartM` à
 *  `circleMaxM` par pas de `circleStepM`, en se téléportant de point en point. S'arrête
 *  dès que `nextStep` renvoie une valeur non nulle, et la renvoie. */
internal suspend fun walkCircles(
    positions: Channel<Pair<Double, Double>>, s: PilotSettings, app: Context,
    center: Pair<Double, Double>,
): Any? {
    val speedMps = s.speedKmh / 3.6   // vitesse, en m/s
    var radius = s.circleStartM
    var angle = Random.nextDouble(0.0, 2 * Math.PI)
    var current: Pair<Double, Double>? = null  // dernier point visé
    while (radius <= s.circleMaxM) {
        PilotEngine.stats[4]++
        PilotEngine.last = "cercle de ${radius.toInt()} m"
        PilotEngine.report(app, PilotEngine.summary())
        val stepAngle = speedMps / radius
        var travelled = 0.0
        while (travelled < 2 * Math.PI) {
            PilotEngine.nextStep(positions, current)?.let { return it }
            angle += stepAngle
            val p = PilotEngine.offset(center, radius, angle)
            current = p
            GpsJoystick.teleport(app, Favorites.format(p.first, p.second))
            travelled += stepAngle
        }
        radius += s.circleStepM
    }
    return null
}
