package pro.jaltatia.pogodex.gyms

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.jaltatia.pogodex.coords.CoordsBubble
import pro.jaltatia.pogodex.coords.GpsJoystick
import pro.jaltatia.pogodex.overlay.Overlay

/**
 * Panneau des arènes : celles autour de [GymSettings.position] (cellules S2 → carte du jeu),
 * dans l'ordre de la tournée ([GymRoute]), avec équipe, raids, passages cochés du jour, et la
 * téléportation vers une arène avec le temps de recharge qu'impose la distance.
 */
object GymPanel {
    private const val TAG = "PogodexGyms"
    private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")
    private val COLORS = mapOf("blue" to 0xFF1E88E5.toInt(), "red" to 0xFFE53935.toInt(), "yellow" to 0xFFFDD835.toInt())

    private var ctx: Context? = null
    private var root: LinearLayout? = null
    private var list: LinearLayout? = null
    private val scope = MainScope()
    private var job: Job? = null
    /** Avancement ou erreur du dernier chargement. */
    var status: String? = null
        private set

    fun toggle(c: Context) = if (ctx != null) hide() else show(c)

    fun show(c: Context) {
        if (ctx != null) return
        val app = c.applicationContext
        ctx = app
        val (r, head, title) = Overlay.titled(app, "Arènes")
        head.addView(CoordsBubble.chip(app, "↻") { load(app) })
        head.addView(CoordsBubble.chip(app, "✕") { hide() })
        val l = LinearLayout(app).apply { orientation = LinearLayout.VERTICAL }
        r.addView(android.widget.ScrollView(app).apply { addView(l) })
        val lp = Overlay.add(app, r, Overlay.dp(app, 20), Overlay.dp(app, 100))
        Overlay.draggable(app, title, lp, onTap = {}) { _, _ -> }
        root = r; list = l
        if (GymSettings.gyms(app).isEmpty()) load(app) else render()
    }

    fun hide() {
        val c = ctx ?: return
        job?.cancel()
        Overlay.remove(c, root)
        root = null; list = null; ctx = null
    }

    /** Charge les arènes autour de la position, dans l'ordre de la tournée, et les garde pour la journée. */
    fun load(c: Context) {
        val pos = GymSettings.position(c) ?: run {
            status = "Position inconnue : activez la localisation."
            render()
            return
        }
        val radius = GymSettings.radius(c) ?: GymSettings.AROUND_KM
        job?.cancel()
        status = "Chargement…"
        render()
        job = scope.launch {
            try {
                val cells = S2.cover(pos.first, pos.second, radius, GymMapClient.LEVEL)
                val gyms = withContext(Dispatchers.IO) {
                    GymRoute.order(GymMapClient.gyms(cells) { done, total -> status = "Chargement $done/$total" }, pos)
                }
                GymSettings.setGyms(c, gyms, pos, radius)
                status = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "arènes", e)
                status = e.message ?: e.javaClass.simpleName
            }
            render()
        }
    }

    /** Téléporte vers l'arène ; la recharge part de la dernière téléportation (ou de la position). */
    fun teleport(c: Context, gym: Gym) {
        val from = GymSettings.lastTeleport(c) ?: GymSettings.position(c)
        if (!GpsJoystick.teleport(c, gym.coords)) {
            Toast.makeText(c, "GPS JoyStick injoignable.", Toast.LENGTH_SHORT).show()
            return
        }
        GymSettings.setLastTeleport(c, gym.lat, gym.lng)
        val wait = from?.let { cooldownSeconds(distanceKm(it.first, it.second, gym.lat, gym.lng)) }
        Toast.makeText(c, wait?.let { "Recharge : ${formatCooldown(it)}" } ?: "Téléportation", Toast.LENGTH_SHORT).show()
        render()
    }

    private fun time(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(HH_MM)

    fun render() {
        val c = ctx ?: return
        val l = list ?: return
        l.removeAllViews()
        val gyms = GymSettings.gyms(c)
        val visited = GymSettings.visited(c)
        l.addView(Overlay.text(c, status ?: "${gyms.count { it.id in visited }}/${gyms.size} arènes visitées aujourd'hui", 12f))
        val from = GymSettings.lastTeleport(c) ?: GymSettings.position(c)
        val now = System.currentTimeMillis()
        gyms.forEachIndexed { i, g ->
            val row = LinearLayout(c).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(FrameLayout(c).apply { background = Overlay.panel(c, COLORS[g.team] ?: 0xFF9E9E9E.toInt()) },
                LinearLayout.LayoutParams(Overlay.dp(c, 12), Overlay.dp(c, 12)))
            val raid = when {
                g.inRaid(now) -> " · raid jusqu'à ${time(g.raidEnd!!)}"
                g.raidHatch != null && g.raidHatch > now -> " · œuf ${time(g.raidHatch)}"
                else -> ""
            }
            val cool = from?.let { " · ${formatCooldown(cooldownSeconds(distanceKm(it.first, it.second, g.lat, g.lng)))}" }.orEmpty()
            row.addView(Overlay.text(c, "${i + 1}. ${g.name.ifEmpty { "Arène" }}$raid$cool", 12f) { teleport(c, g) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val done = g.id in visited
            row.addView(CoordsBubble.chip(c, if (done) "✓" else "○") {
                GymSettings.setVisited(c, g.id, !done)
                render()
            })
            l.addView(row)
        }
    }
}
