package pro.jaltatia.pogodex.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

/** Fenêtres flottantes dessinées par-dessus le jeu : ajout, retrait, déplacement au doigt. */
object Overlay {

    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

    /** Hauteur d'un panneau replié : [dp] convertis en pixels. */
    fun foldedHeight(c: Context, dp: Int): Int = dp(c, dp)

    private fun wm(c: Context) = c.getSystemService(WindowManager::class.java)!!

    /** Ajoute [view] en fenêtre flottante à (x, y), coin haut-gauche ; renvoie ses paramètres. */
    fun add(c: Context, view: View, x: Int, y: Int, focusable: Boolean = false): WindowManager.LayoutParams {
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            if (focusable) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        )
        lp.gravity = Gravity.TOP or Gravity.START
        lp.x = x
        lp.y = y
        wm(c).addView(view, lp)
        return lp
    }

    fun remove(c: Context, view: View?) {
        if (view != null) runCatching { wm(c).removeView(view) }
    }

    /**
     * Déplace la fenêtre de [view] au doigt ; un appui sans déplacement vaut un clic ([onTap]),
     * la position finale est remise à [moved].
     */
    @SuppressLint("ClickableViewAccessibility")
    fun draggable(c: Context, view: View, lp: WindowManager.LayoutParams, onTap: () -> Unit, moved: (Int, Int) -> Unit) {
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var drag = false
        view.setOnTouchListener { v, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = lp.x; startY = lp.y; drag = false }
                MotionEvent.ACTION_MOVE -> {
                    if (abs(e.rawX - downX) + abs(e.rawY - downY) > dp(c, 8)) drag = true
                    if (drag) {
                        lp.x = startX + (e.rawX - downX).toInt(); lp.y = startY + (e.rawY - downY).toInt()
                        if (v.isAttachedToWindow) wm(c).updateViewLayout(v, lp)
                    }
                }
                MotionEvent.ACTION_UP -> if (drag) moved(lp.x, lp.y) else onTap()
            }
            true
        }
    }

    /** Fond arrondi des panneaux. */
    fun panel(c: Context, color: Int = 0xEE202634.toInt()) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(c, 12).toFloat()
    }

    /** Texte blanc des panneaux. */
    fun text(c: Context, s: CharSequence, sp: Float = 13f, onClick: (() -> Unit)? = null) = TextView(c).apply {
        text = s
        textSize = sp
        setTextColor(Color.WHITE)
        setPadding(dp(c, 6), dp(c, 3), dp(c, 6), dp(c, 3))
        onClick?.let { f -> setOnClickListener { f() } }
    }

    /** Panneau vertical avec sa ligne de titre ; les boutons s'ajoutent à la ligne, le titre sert de poignée. */
    data class Titled(val root: LinearLayout, val head: LinearLayout, val title: TextView)

    fun titled(c: Context, title: String): Titled {
        val root = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = panel(c)
            val p = dp(c, 6); setPadding(p, p, p, p)
        }
        val head = LinearLayout(c).apply { gravity = Gravity.CENTER_VERTICAL }
        val t = text(c, title, 15f)
        head.addView(t, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(head)
        return Titled(root, head, t)
    }
}
