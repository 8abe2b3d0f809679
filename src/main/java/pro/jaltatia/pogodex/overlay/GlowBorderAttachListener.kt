package pro.jaltatia.pogodex.overlay

import android.view.View

/**
 * Démarre l'animation du glow au rattachement de la vue à la fenêtre et l'arrête au détachement.
 */
class GlowBorderAttachListener(private val border: HubBubble.GlowBorder) : View.OnAttachStateChangeListener {
    /**
     * The animation runs only while the view is attached to a window.
     */
    override fun onViewAttachedToWindow(v: View) = border.start()
    override fun onViewDetachedFromWindow(v: View) = border.stop()
}
