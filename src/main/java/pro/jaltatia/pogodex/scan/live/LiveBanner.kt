package pro.jaltatia.pogodex.scan.live

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import pro.jaltatia.pogodex.scan.ScanSettings

/**
 * Bannière du scan assisté, en deux fenêtres superposées au jeu :
 *  - en haut de l'écran, le titre, la ligne d'état (nom · PC · IV · statut) et son compteur,
 *    les puces des champs lus et la consigne ; elle laisse passer les gestes vers le jeu ;
 *  - une bulle déplaçable avec les boutons pause, forcer et stop, à la position gardée
 *    par [ScanSettings.bubblePos].
 * [bottom] et [bubbleRect] sont en coordonnées des trames (1080 de large) : les mots et les
 * cellules du décor qu'elles couvrent sont ignorés.
 */
class LiveBanner(
    private val ctx: Context,
    private val windowType: Int,
    private val onStop: () -> Unit,
    private val onForce: () -> Unit,
    private val onPause: (Boolean) -> Unit,
) {
    enum class Hint { WAIT, ALERT, UP, DOWN, DONE }
    enum class Chip { FIXED, FOUND, MISSING, PENDING }

    private val wm = ctx.getSystemService(WindowManager::class.java)
    private val density = ctx.resources.displayMetrics.density
    /** Pixels de l'écran → pixels des trames, ramenées à 1080 de large. */
    private val toFrame = FRAME_W / wm.maximumWindowMetrics.bounds.width().toFloat()

    /** Bas de la bannière du haut, en coordonnées des trames (0 tant qu'elle n'est pas posée). */
    @Volatile var bottom = 0
        private set
    /** Rectangle de la bulle des boutons, en coordonnées des trames. */
    @Volatile var bubbleRect: Rect? = null
        private set

    private var shown = false
    private var paused = false

    private val title = text(14f, Color.WHITE).apply { setTypeface(typeface, Typeface.BOLD) }
    private val counter = text(12f, Color.LTGRAY)
    private val header = text(13f, Color.WHITE)
    private val chips = text(11f, Color.WHITE).apply { setLineSpacing(0f, 1.25f) }
    private val directive = text(13f, Color.WHITE).apply { setPadding(dp(6), dp(3), dp(6), dp(3)) }

    private val strip = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xE6202124.toInt())
        setPadding(dp(10), dp(6), dp(10), dp(6))
        addView(LinearLayout(ctx).apply {
            addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(counter)
        })
        addView(header)
        addView(chips)
        addView(directive)
        addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val loc = IntArray(2)
            v.getLocationOnScreen(loc)
            this@LiveBanner.bottom = ((loc[1] + v.height) * toFrame).toInt()
        }
    }

    private val pauseBtn = button("⏸", "#E6455A64") {
        paused = !paused
        (it as TextView).text = if (paused) "▶" else "⏸"
        onPause(paused)
    }
    private val forceBtn = button("⏭", "#E61E6FD9") { onForce() }
    private val stopBtn = button("■", "#E6E53935") { onStop() }

    private val bubbleParams = params(WindowManager.LayoutParams.WRAP_CONTENT).apply {
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        // Par défaut en bas à droite, sur le pied de page du jeu que la lecture ignore.
        val pos = ScanSettings.bubblePos(ctx)
        x = pos?.first ?: (wm.maximumWindowMetrics.bounds.width() - dp(170))
        y = pos?.second ?: (wm.maximumWindowMetrics.bounds.height() - dp(100))
    }

    @SuppressLint("ClickableViewAccessibility")
    private val bubble = LinearLayout(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply { cornerRadius = dp(22).toFloat(); setColor(0xCC202124.toInt()) }
        setPadding(dp(4), dp(4), dp(4), dp(4))
        // La poignée déplace la bulle ; sa position est gardée au lâcher.
        val handle = text(18f, Color.LTGRAY).apply { text = "⠿"; setPadding(dp(6), 0, dp(4), 0) }
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0
        handle.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY; startX = bubbleParams.x; startY = bubbleParams.y
                }
                MotionEvent.ACTION_MOVE -> {
                    bubbleParams.x = startX + (e.rawX - downX).toInt()
                    bubbleParams.y = startY + (e.rawY - downY).toInt()
                    runCatching { wm.updateViewLayout(this, bubbleParams) }
                    placeBubble()
                }
                MotionEvent.ACTION_UP -> ScanSettings.setBubblePos(ctx, bubbleParams.x, bubbleParams.y)
            }
            true
        }
        addView(handle)
        for (b in listOf(pauseBtn, forceBtn, stopBtn)) addView(b)
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeBubble() }
    }

    fun show(title: String) {
        this.title.text = title
        header.text = ""; counter.text = ""; chips.text = ""
        if (shown) return
        wm.addView(strip, params(WindowManager.LayoutParams.MATCH_PARENT).apply {
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        })
        wm.addView(bubble, bubbleParams)
        shown = true
    }

    fun setDirective(text: String, hint: Hint) {
        directive.text = text
        directive.background = GradientDrawable().apply { cornerRadius = dp(4).toFloat(); setColor(hintColor(hint)) }
    }

    fun setHeader(text: String, alert: Boolean, counter: String) {
        header.text = text
        header.setTextColor(if (alert) ALERT_COLOR else Color.WHITE)
        this.counter.text = counter
    }

    fun setChips(items: List<Pair<String, Chip>>) {
        val sb = SpannableStringBuilder()
        for ((label, chip) in items) {
            if (sb.isNotEmpty()) sb.append("  ")
            val start = sb.length
            sb.append("\u00a0").append(label.replace(' ', '\u00a0')).append("\u00a0")
            sb.setSpan(BackgroundColorSpan(chipColor(chip)), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (chip == Chip.MISSING) sb.setSpan(ForegroundColorSpan(Color.LTGRAY), start, sb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        chips.text = sb
    }

    /** Arrêt demandé : les boutons sont coupés pendant l'export. */
    fun setStopping() {
        for (b in listOf(pauseBtn, forceBtn, stopBtn)) { b.isEnabled = false; b.alpha = 0.4f }
        setDirective("Arrêt du scan — export en cours…", Hint.WAIT)
    }

    fun setFinished(recap: String) {
        for (b in listOf(pauseBtn, forceBtn, stopBtn)) { b.isEnabled = false; b.alpha = 0.4f }
        setDirective(recap, Hint.DONE)
    }

    fun hide() {
        if (!shown) return
        runCatching { wm.removeView(strip) }
        runCatching { wm.removeView(bubble) }
        shown = false
        bottom = 0
        bubbleRect = null
    }

    /** Masquage le temps d'une capture propre : simple visibilité, sans retirer les fenêtres. */
    fun setHidden(hidden: Boolean) {
        val v = if (hidden) View.INVISIBLE else View.VISIBLE
        strip.visibility = v
        bubble.visibility = v
    }

    private fun placeBubble() {
        bubbleRect = Rect(
            (bubbleParams.x * toFrame).toInt(), (bubbleParams.y * toFrame).toInt(),
            ((bubbleParams.x + bubble.width) * toFrame).toInt(), ((bubbleParams.y + bubble.height) * toFrame).toInt(),
        )
    }

    @Suppress("DEPRECATION")
    private fun params(width: Int) = WindowManager.LayoutParams(
        width, WindowManager.LayoutParams.WRAP_CONTENT, windowType, 0, PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    private fun text(sp: Float, color: Int) = TextView(ctx).apply { textSize = sp; setTextColor(color) }

    private fun button(label: String, color: String, onClick: (View) -> Unit) = text(18f, Color.WHITE).apply {
        text = label
        gravity = Gravity.CENTER
        minWidth = dp(40); minHeight = dp(40)
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor(color)) }
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginStart = dp(4) }
        setOnClickListener(onClick)
    }

    private fun dp(v: Int) = (v * density).toInt()

    private fun hintColor(h: Hint) = when (h) {
        Hint.WAIT -> 0xFF455A64.toInt()
        Hint.ALERT -> 0xFFC62828.toInt()
        Hint.UP, Hint.DOWN -> 0xFF1E6FD9.toInt()
        Hint.DONE -> 0xFF2E7D32.toInt()
    }

    private fun chipColor(c: Chip) = when (c) {
        Chip.FIXED -> 0xFF3949AB.toInt()
        Chip.FOUND -> 0xFF2E7D32.toInt()
        Chip.PENDING -> 0xFFEF6C00.toInt()
        Chip.MISSING -> 0xFF616161.toInt()
    }

    private companion object {
        const val FRAME_W = 1080f
        val ALERT_COLOR = 0xFFFFB74D.toInt()
    }
}
