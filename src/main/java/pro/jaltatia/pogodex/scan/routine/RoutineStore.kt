package pro.jaltatia.pogodex.scan.routine

import android.content.Context
import android.graphics.RectF
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Routines rangées sous filesDir/routines/<nom>/ : routine.json, ses miniatures et les traces du rejeu. */
object RoutineStore {

    fun dir(ctx: Context, name: String): File = File(ctx.filesDir, "routines/$name").apply { mkdirs() }

    /** Lit routine.json : `{screenW, screenH, pauseBetweenMs, steps:[{label, delayMs, check, image,
     *  threshold, words:[…], ignore:[[l,t,r,b]…], points:[{x,y,t}…]}]}`. */
    fun load(ctx: Context, name: String): Routine {
        val json = JSONObject(File(dir(ctx, name), "routine.json").readText())
        val steps = json.getJSONArray("steps")
        return Routine(
            name = name,
            screenW = json.getInt("screenW"),
            screenH = json.getInt("screenH"),
            steps = (0 until steps.length()).map { step(steps.getJSONObject(it)) },
            pauseBetweenMs = json.optLong("pauseBetweenMs", 3000L),
        )
    }

    private fun step(o: JSONObject): Step {
        val words = o.optJSONArray("words") ?: JSONArray()
        val ignore = o.optJSONArray("ignore") ?: JSONArray()
        val points = o.getJSONArray("points")
        return Step(
            label = o.optString("label"),
            delayMs = o.optLong("delayMs"),
            check = o.optBoolean("check", o.has("image")),
            image = o.optString("image").ifEmpty { null },
            threshold = o.optDouble("threshold", 0.1).toFloat(),
            words = (0 until words.length()).map { words.getString(it) },
            ignore = (0 until ignore.length()).map { i ->
                ignore.getJSONArray(i).let { RectF(it.getDouble(0).toFloat(), it.getDouble(1).toFloat(),
                    it.getDouble(2).toFloat(), it.getDouble(3).toFloat()) }
            },
            points = (0 until points.length()).map { i ->
                points.getJSONObject(i).let { Pt(it.getDouble("x").toFloat(), it.getDouble("y").toFloat(), it.getLong("t")) }
            },
        )
    }
}
