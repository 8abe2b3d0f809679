package pro.jaltatia.pogodex.coords

import android.content.Context
import android.widget.TextView

/**
 * Usable wherever a (label, onClick) -> TextView function is expected.
 */
internal class ChipBuilder(private val c: Context) : (String, () -> Unit) -> TextView {
    override fun invoke(label: String, onClick: () -> Unit): TextView =
        CoordsBubble.chip(c, label, onClick)
}
