package pro.jaltatia.pogodex.scan.routine

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button as ButtonView
import android.widget.LinearLayout
import android.widget.TextView

/** Bandeau du rejeu, en haut de l'écran par-dessus le jeu : titre, texte et boutons. Appelé sur le fil principal. */
class RoutineBanner(private val ctx: Context) {

    data class Button(val id: String, val label: String, val color: String, val onClick: () -> Unit)

    private val wm = ctx.getSystemService(WindowManager::class.java)
    private var root: LinearLayout? = null
    private lateinit var title: TextView
    private lateinit var text: TextView
    private val buttons = HashMap<String, ButtonView>()

    fun show(title: String, buttons: List<Button>) {
        hide()
        val dp = ctx.resources.displayMetrics.density
        val pad = (8 * dp).toInt()
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.parseColor("#E6202124"))
        }
        this.title = TextView(ctx).apply { setTextColor(Color.WHITE); textSize = 14f; text = title }
        text = TextView(ctx).apply { setTextColor(Color.WHITE); textSize = 13f }
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END }
        for (b in buttons) {
            val view = ButtonView(ctx).apply {
                text = b.label
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor(b.color))
                setOnClickListener { b.onClick() }
            }
            this.buttons[b.id] = view
            row.addView(view, LinearLayout.LayoutParams((48 * dp).toInt(), (40 * dp).toInt()).apply { marginStart = pad })
        }
        layout.addView(this.title)
        layout.addView(text)
        layout.addView(row)
        @Suppress("DEPRECATION")
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP }
        wm.addView(layout, params)
        root = layout
    }

    /** Libellé ([label] null : inchangé), bouton actif ou non, affiché ou non. */
    fun setButton(id: String, label: String?, enabled: Boolean = true, visible: Boolean = true) {
        val b = buttons[id] ?: return
        label?.let { b.text = it }
        b.isEnabled = enabled
        b.alpha = if (enabled) 1f else 0.4f
        b.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Titre ([title] null : inchangé) et texte ; [alert] le met en évidence. */
    fun set(title: String?, text: String, alert: Boolean = false) {
        if (root == null) return
        title?.let { this.title.text = it }
        this.text.text = text
        this.text.setTextColor(if (alert) Color.parseColor("#FFFFB74D") else Color.WHITE)
    }

    /** Masque le bandeau le temps d'une capture d'écran. */
    fun setHidden(hidden: Boolean) {
        root?.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
    }

    fun hide() {
        root?.let { runCatching { wm.removeView(it) } }
        root = null
        buttons.clear()
    }
}
