package pro.jaltatia.pogodex.scan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import pro.jaltatia.pogodex.idleUntil

/** Screens of the game made for a run: a page drawn on a canvas, cut into 1080 × 2340 captures. */
fun page(height: Int, background: Int = Color.WHITE, draw: Canvas.() -> Unit): Bitmap =
    Bitmap.createBitmap(1080, height, Bitmap.Config.ARGB_8888).also { Canvas(it).apply { drawColor(background); draw() } }

fun Canvas.text(s: String, x: Int, baseline: Int, size: Int = 44, color: Int = Color.BLACK) = drawText(s, x.toFloat(), baseline.toFloat(),
    Paint().apply { textSize = size.toFloat(); this.color = color; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD })

fun Canvas.box(l: Int, t: Int, r: Int, b: Int, color: Int) =
    drawRect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat(), Paint().apply { this.color = color })

/** The capture of [page] scrolled by [dy], with [cover] drawn over it as the game's fixed parts. */
fun shot(page: Bitmap, dy: Int, cover: Canvas.() -> Unit = {}): Bitmap =
    Bitmap.createBitmap(page, 0, dy, 1080, 2340).copy(Bitmap.Config.ARGB_8888, true).also { Canvas(it).cover() }

/** Runs [block] off the main thread while the main looper turns (OCR answers through it). */
fun <T> offMain(block: suspend () -> T): T {
    @Suppress("OPT_IN_USAGE")
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    idleUntil(180_000) { job.isCompleted }
    @Suppress("OPT_IN_USAGE")
    return job.getCompleted()
}
