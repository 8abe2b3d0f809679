package pro.jaltatia.pogodex.overlay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.Toast
import pro.jaltatia.pogodex.coords.AccountPlayers
import pro.jaltatia.pogodex.coords.CoordsBubble
import pro.jaltatia.pogodex.coords.Favorites
import pro.jaltatia.pogodex.coords.FavoritesAccount
import pro.jaltatia.pogodex.coords.GpsJoystick
import pro.jaltatia.pogodex.gyms.GymSettings

/**
 * Panneau des points favoris (concours, hotspots) et des joueurs du même profil : ajout du lieu
 * courant, téléportation vers un point par GPS JoyStick.
 */
object FavoritePanel {
    private var ctx: Context? = null
    private var root: LinearLayout? = null
    private var list: LinearLayout? = null
    private val main = Handler(Looper.getMainLooper())

    fun toggle(c: Context) = if (ctx != null) hide() else show(c)

    fun show(c: Context) {
        if (ctx != null) return
        val app = c.applicationContext
        ctx = app
        val (r, head, title) = Overlay.titled(app, "Favoris")
        for (cat in Favorites.Category.entries) head.addView(CoordsBubble.chip(app, "＋ ${cat.label}") { addHere(app, cat) })
        head.addView(CoordsBubble.chip(app, "✕") { hide() })
        val l = LinearLayout(app).apply { orientation = LinearLayout.VERTICAL }
        r.addView(android.widget.ScrollView(app).apply { addView(l) })
        val lp = Overlay.add(app, r, Overlay.dp(app, 40), Overlay.dp(app, 120))
        Overlay.draggable(app, title, lp, onTap = {}) { _, _ -> }
        root = r; list = l
        render()
        FavoritesAccount.refresh(app)
        AccountPlayers.refresh(app)
    }

    fun hide() {
        val c = ctx ?: return
        Overlay.remove(c, root)
        root = null; list = null; ctx = null
    }

    /** Favoris ou joueurs rechargés (depuis un thread de fond) : redessine sur le thread principal. */
    fun refreshed() {
        main.post { render() }
    }

    /** Enregistre la position courante dans [cat], sauf si un point de la catégorie s'y trouve déjà. */
    private fun addHere(c: Context, cat: Favorites.Category) {
        val (lat, lng) = GymSettings.position(c)
            ?: return Toast.makeText(c, "Position inconnue.", Toast.LENGTH_SHORT).show()
        if (Favorites.near(c, cat, lat, lng) != null) {
            Toast.makeText(c, "Déjà dans les favoris.", Toast.LENGTH_SHORT).show()
            return
        }
        Favorites.add(c, cat, "", lat, lng)
        render()
    }

    private fun teleport(c: Context, coords: String) {
        if (!GpsJoystick.teleport(c, coords)) Toast.makeText(c, "GPS JoyStick injoignable.", Toast.LENGTH_SHORT).show()
    }

    private fun render() {
        val c = ctx ?: return
        val l = list ?: return
        l.removeAllViews()
        for (cat in Favorites.Category.entries) {
            val favs = Favorites.of(c, cat)
            l.addView(Overlay.text(c, "${cat.label} (${favs.size})", 13f))
            for (f in favs) l.addView(Overlay.text(c, "${f.name}  ${f.coords}", 12f) { teleport(c, f.coords) })
        }
        val players = AccountPlayers.all(c).filter { !it.self }
        l.addView(Overlay.text(c, "Joueurs (${players.size})", 13f))
        AccountPlayers.error?.let { l.addView(Overlay.text(c, it, 11f)) }
        for (p in players) {
            val where = if (p.located) Favorites.format(p.lat!!, p.lng!!) else null
            l.addView(Overlay.text(c, "${if (p.online) "●" else "○"} ${p.name}${p.team?.let { " ($it)" }.orEmpty()}", 12f) {
                where?.let { teleport(c, it) }
            })
        }
    }
}
