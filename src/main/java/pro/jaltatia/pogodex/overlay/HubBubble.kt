package pro.jaltatia.pogodex.overlay

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import pro.jaltatia.pogodex.alerts.MissingAlerts
import pro.jaltatia.pogodex.coords.CoordsBubble
import pro.jaltatia.pogodex.coords.CoordsSettings
import pro.jaltatia.pogodex.coords.VisitedPlaces
import pro.jaltatia.pogodex.gyms.GymPanel
import pro.jaltatia.pogodex.pilot.Pilot
import pro.jaltatia.pogodex.scan.video.requestCapture
import pro.jaltatia.pogodex.web.MainActivity

/**
 * Bulle « hub » flottante par-dessus le jeu : un appui ouvre ses raccourcis
 * ([CoordsSettings.HUB_ENTRIES] selon [CoordsSettings.hubEntry]), les horloges de [ClockCities]
 * l'état du lieu courant ([VisitedPlaces]) et celui du pilotage. Sa position est gardée.
 */
object HubBubble {
    var shown = false
        private set

    private var ctx: Context? = null
    private var root: LinearLayout? = null
    private var menu: LinearLayout? = null
    private var clocks: LinearLayout? = null
    private var place: TextView? = null
    private var pilotLine: TextView? = null
    private var entries: LinearLayout? = null
    private val main = Handler(Looper.getMainLooper())
    private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")

    /** Horloges remises à l'heure toutes les 30 s tant que la bulle est affichée. */
    private val clockTick = object : Runnable {
        override fun run() {
            changed()
            main.postDelayed(this, 30_000L)
        }
    }

    /** La bulle peut s'afficher par-dessus les autres applications. */
    fun canShow(c: Context): Boolean = Settings.canDrawOverlays(c)

    fun show(c: Context) {
        if (shown || !canShow(c)) return
        val app = c.applicationContext
        ctx = app
        val r = LinearLayout(app).apply { orientation = LinearLayout.VERTICAL }
        val bubble = Overlay.text(app, "P", 20f).apply { gravity = Gravity.CENTER }
        val border = GlowBorder(bubble)
        bubble.addOnAttachStateChangeListener(GlowBorderAttachListener(border))
        r.addView(bubble, LinearLayout.LayoutParams(Overlay.dp(app, 52), Overlay.dp(app, 52)))
        val m = LinearLayout(app).apply {
            orientation = LinearLayout.VERTICAL
            background = Overlay.panel(app)
            val p = Overlay.dp(app, 6); setPadding(p, p, p, p)
            visibility = View.GONE
        }
        clocks = LinearLayout(app).apply { orientation = LinearLayout.VERTICAL }.also { m.addView(it) }
        place = Overlay.text(app, "", 12f).also { m.addView(it) }
        pilotLine = Overlay.text(app, "", 11f).also { m.addView(it) }
        entries = LinearLayout(app).apply { orientation = LinearLayout.VERTICAL }.also { m.addView(it) }
        r.addView(m)
        root = r; menu = m
        val pos = CoordsSettings.bubblePos(app) ?: (Overlay.dp(app, 8) to Overlay.dp(app, 200))
        val lp = Overlay.add(app, r, pos.first, pos.second)
        Overlay.draggable(app, bubble, lp, onTap = {
            m.visibility = if (m.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }) { x, y -> CoordsSettings.setBubblePos(app, x, y) }
        shown = true
        ClockCities.refresh(app)
        VisitedPlaces.start(app)
        entriesChanged()
        main.post(clockTick)
    }

    fun hide() {
        val c = ctx ?: return
        main.removeCallbacks(clockTick)
        VisitedPlaces.stop()
        Overlay.remove(c, root)
        root = null; menu = null; clocks = null; place = null; pilotLine = null; entries = null
        shown = false
        ctx = null
    }

    /** Le pilotage ouvre la bulle des spawns. */
    fun openSpawnsForPilot(c: Context) {
        if (!CoordsBubble.active) CoordsBubble.show(c)
    }

    /** Redessine les horloges et l'état du lieu. */
    fun changed() {
        val c = ctx ?: return
        val box = clocks ?: return
        box.removeAllViews()
        val cities = ClockCities.get(c).map { (name, zone) -> name to ZonedDateTime.now(zone).format(HH_MM) }
        when (CoordsSettings.clockStyle(c)) {
            "grid" -> box.addView(Overlay.text(c, cities.joinToString(" · ") { "${it.first} ${it.second}" }, 12f))
            "columns" -> cities.forEach { box.addView(Overlay.text(c, "${it.first}  ${it.second}", 12f)) }
            else -> cities.forEachIndexed { i, (name, time) ->
                box.addView(Overlay.text(c, "$name $time", if (i == 0) 16f else 11f))
            }
        }
        place?.text = when (val s = VisitedPlaces.stateFor(c)) {
            is VisitedPlaces.State.New -> "Lieu nouveau"
            is VisitedPlaces.State.Seen -> "Déjà visité il y a ${VisitedPlaces.longAgo(s.agoMs)}"
            else -> ""
        }
        pilotLine?.text = if (Pilot.active(c)) Pilot.summary(c) else ""
    }

    /** Une nouvelle visite vient de s'ouvrir. */
    fun placeChecked() = changed()

    /** Redessine les raccourcis (réglages ou sources changés). */
    fun entriesChanged() {
        val c = ctx ?: return
        val box = entries ?: return
        box.removeAllViews()
        fun add(label: String, action: () -> Unit) = box.addView(CoordsBubble.chip(c, label, action))
        for (key in CoordsSettings.HUB_ENTRIES.filter { CoordsSettings.hubEntry(c, it) }) when (key) {
            "gyms" -> add("Arènes") { GymPanel.toggle(c) }
            "stamps" -> add("Tampons") { open(c, "stamps.html") }
            "news" -> add("Actualités") { open(c, "news.html") }
            "coords" -> if (CoordsSettings.spawnsAvailable(c)) add("Spawns") { CoordsBubble.toggle(c) }
            "scanner" -> { add("Scan Pokémon") { requestCapture(c, "live-pokemon") }; add("Scan Pokédex") { requestCapture(c, "live-pokedex") } }
        }
        add("Favoris") { FavoritePanel.toggle(c) }
        add("Fermer") { hide() }
        changed()
    }

    /** Ouvre l'application sur une page de la webapp. */
    private fun open(c: Context, page: String) {
        c.startActivity(Intent(c, MainActivity::class.java).putExtra(MissingAlerts.EXTRA_PAGE, page)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /** Bordure lumineuse de la bulle : son éclat pulse tant que l'animation tourne. */
    class GlowBorder(private val view: View) {
        private val shape = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xEE202634.toInt())
        }
        private val animator = ValueAnimator.ofInt(80, 255).apply {
            duration = 1200L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val a = it.animatedValue as Int
                shape.setStroke(Overlay.dp(view.context, 3), (a shl 24) or 0x4FC3F7)
            }
        }

        init {
            shape.setStroke(Overlay.dp(view.context, 3), 0xFF4FC3F7.toInt())
            view.background = shape
        }

        fun start() = animator.start()
        fun stop() = animator.cancel()
    }
}
