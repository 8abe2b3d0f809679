package pro.jaltatia.pogodex.scan.routine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.view.WindowManager
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import pro.jaltatia.pogodex.scan.Frame
import pro.jaltatia.pogodex.scan.Ocr
import pro.jaltatia.pogodex.scan.ScanService
import pro.jaltatia.pogodex.scan.Txt

/**
 * Rejoue une routine : pour chaque étape, affiche un compte à rebours, vérifie la
 * miniature de l'écran attendu (si l'étape a une image), puis injecte le tracé de
 * doigt sur Pokémon GO. Journalise chaque étape dans rejeu.json.
 *
 * Les contrôles (pause/forcer/stop) s'appliquent à l'étape en cours. En cas d'écart,
 * la routine se met en pause et attend une décision.
 */
class RoutinePlayer(
    private val svc: ScanService,
    private val routine: Routine,
    private val tours: Int,
    private val onEnd: () -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null
    val dir = RoutineStore.dir(svc, routine.name)

    private val banner = RoutineBanner(svc)
    private val paused = MutableStateFlow(false)
    @Volatile private var skipCheck = false
    private var heading = ""
    private val log = JSONArray()
    private val refs = HashMap<String, FloatArray>()

    // Le tracé est en pixels de l'écran d'enregistrement ; on l'adapte à celui-ci
    // s'il diffère (autre téléphone, autre rotation).
    private val screen = svc.getSystemService(Context.WINDOW_SERVICE).let { (it as WindowManager).maximumWindowMetrics.bounds }
    private val sx = screen.width().toFloat() / routine.screenW
    private val sy = screen.height().toFloat() / routine.screenH

    fun start() {
        banner.show(
            title = "Routine · ${routine.name}",
            buttons = listOf(
                RoutineBanner.Button("pause", "⏸", "#E6455A64") { paused.value = !paused.value; refreshPause() },
                RoutineBanner.Button("force", "⏭", "#E61E6FD9") { skipCheck = true; paused.value = false; refreshPause() },
                RoutineBanner.Button("stop", "■", "#E6E53935") { stop() },
            ),
        )
        banner.setButton("force", null, false)
        job = scope.launch {
            var fin = "Routine terminée."
            try { run() } catch (e: CancellationException) {
                fin = "Routine arrêtée."
            } catch (t: Exception) {
                svc.log("routine « ${routine.name} » : ${t.message}")
                fin = "Routine interrompue : ${t.message}"
            }
            withContext(Dispatchers.IO + NonCancellable) { writeLog(fin) }
            finish(fin)
        }
    }

    fun stop() { job?.cancel() }

    private fun refreshPause() {
        banner.setButton("pause", if (paused.value) "▶" else "⏸")
        if (!paused.value) banner.setButton("force", null, false)
        else banner.set(null, "En pause — ▶ pour reprendre.", false)
    }

    private suspend fun run() {
        svc.log("routine « ${routine.name} » : rejeu, ${if (tours == 0) "sans fin" else "$tours tour(s)"}")
        svc.launchGame()
        countdown(2500L, "Ouverture de Pokémon GO")
        var tour = 1
        while (tours == 0 || tour <= tours) {
            val steps = routine.steps
            val nb = steps.size
            for ((i, etape) in steps.withIndex()) {
                val num = i + 1
                heading = "Routine · ${routine.name} · tour $tour${if (tours > 0) "/$tours" else ""} · étape $num/$nb"
                banner.set(heading, "")
                countdown(etape.delayMs, etape.label)
                val ecart = verify(num, etape)
                if (paused.value) paused.first { !it }
                banner.set(heading, "▶ ${etape.label}")
                val ok = svc.perform(etape.points.map { Pt(it.x * sx, it.y * sy, it.t) })
                log.put(
                    JSONObject()
                        .put("tour", tour).put("etape", num)
                        .put("ecart", ecart?.toDouble() ?: JSONObject.NULL)
                        .put("geste_ok", ok),
                )
                if (!ok) svc.log("routine « ${routine.name} » : geste $num interrompu")
            }
            if (tours != 0 && tour >= tours) break
            tour++
            heading = "Routine · ${routine.name} · tour $tour${if (tours > 0) "/$tours" else ""}"
            banner.set(heading, "")
            countdown(routine.pauseBetweenMs, "Tour suivant")
        }
    }

    /** Pause décomptée en direct.
     *  Reporte la suite tant qu'une pause est active. */
    private suspend fun countdown(ms: Long, label: String) {
        var resteMs = ms
        while (resteMs > 0) {
            if (paused.value) { paused.first { !it }; banner.set(heading, "") }
            banner.set(null, "$label · dans ${"%.1f".format(resteMs / 1000f).replace('.', ',')} s")
            val dt = minOf(resteMs, 250L)
            delay(dt)
            resteMs -= dt
        }
    }

    /** Vérifie l'écran de l'étape. Retourne l'écart, null si pas vérifié/forcé,
     *  ou déclenche la pause d'attente tant qu'il y a écart. */
    private suspend fun verify(n: Int, etape: Step): Float? {
        val image = (if (etape.check) etape.image else null) ?: return null
        val ref = reference(image) ?: return null
        val deadline = SystemClock.uptimeMillis() + RETRY_MS
        var ecart = 1f
        var manques = emptyList<String>()
        var frame: Frame? = null
        while (SystemClock.uptimeMillis() - deadline < 0) {
            if (skipCheck) { skipCheck = false; return null }
            val capture = grab() ?: continue
            frame = capture
            ecart = ScreenMatch.diff(ScreenMatch.thumb(capture.bmp), ref, etape.ignore)
            manques = if (ecart <= etape.threshold && etape.words.isNotEmpty()) missingWords(capture, etape.words)
                else emptyList()
            if (ecart <= etape.threshold && manques.isEmpty()) return ecart
            delay(500)
        }
        // Écran inattendu → le sauver et demander.
        val f = frame
        if (f != null) withContext(Dispatchers.IO) {
            FileOutputStream(File(dir, "echec_etape%02d.jpg".format(n))).use {
                Bitmap.createScaledBitmap(f.bmp, 540, 540 * f.height / f.width, true)
                    .compress(Bitmap.CompressFormat.JPEG, 80, it)
            }
        }
        val raison = if (manques.isNotEmpty()) "mots absents : ${manques.joinToString()}" else "écart ${"%.2f".format(ecart)} > ${"%.2f".format(etape.threshold)}"
        svc.log("routine « ${routine.name} » : écran inattendu à l'étape $n ($raison)")
        paused.value = true
        banner.setButton("pause", "▶")
        banner.setButton("force", null, true)
        banner.set(heading, "⚠ Écran inattendu à l'étape $n ($raison). ▶ recontrôler · ⏭ jouer quand même · ■ arrêter", true)
        paused.first { !it } // reprise = on retente le contrôle
        banner.set(heading, "Contrôle de l'écran…")
        return verify(n, etape) // ré-essai (peut boucler si l'écran défile encore)
    }

    private suspend fun grab(): Frame? {
        banner.setHidden(true)
        delay(80)
        return try {
            runCatching { svc.capture() }.getOrNull()
        } finally {
            banner.setHidden(false)
        }
    }

    private suspend fun missingWords(frame: Frame, words: List<String>): List<String> {
        val texte = Ocr().words(frame.bmp).joinToString("") { it.p }
        return words.filter { !texte.contains(Txt.plain(it)) }
    }

    private suspend fun reference(image: String): FloatArray? {
        refs[image]?.let { return it }
        val v = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(File(dir, image).path)?.let(ScreenMatch::thumb) }
        if (v != null) refs[image] = v
        return v
    }

    private fun writeLog(fin: String) = runCatching {
        File(dir, "rejeu.json").writeText(
            JSONObject()
                .put("date", System.currentTimeMillis())
                .put("fin", fin)
                .put("ecran", JSONArray(listOf(screen.width(), screen.height())))
                .put("etapes", log)
                .toString(1),
        )
    }

    private fun finish(message: String) {
        svc.log("routine « ${routine.name} » : $message")
        for (id in listOf("pause", "force", "stop")) banner.setButton(id, null, false, false)
        banner.set(heading.ifEmpty { "Routine · ${routine.name}" }, message, false)
        CoroutineScope(Dispatchers.Main).launch {
            delay(2500)
            banner.hide()
            onEnd()
            scope.cancel()
        }
    }

    private companion object {
        const val RETRY_MS = 3000L
    }
}
