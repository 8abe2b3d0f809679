package pro.jaltatia.pogodex.coords

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * isOn and label are lambdas, so each invoke repaints from current state rather than values
 * captured at construction.
 */
private class SettingRowPaint(
    private val isOn: () -> Boolean,
    private val title: TextView,
    private val label: () -> String,
    private val knob: FrameLayout,
    private val context: Context,
    private val row: LinearLayout,
) : () -> Unit {
    override fun invoke() {
        settingRowPaint(isOn, title, label, knob, context, row)
    }
}
