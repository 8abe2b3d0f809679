package pro.jaltatia.pogodex.scan.live

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.opencv.android.OpenCVLoader
import pro.jaltatia.pogodex.ActiveService
import pro.jaltatia.pogodex.scan.Frame
import pro.jaltatia.pogodex.scan.GameMaster
import pro.jaltatia.pogodex.scan.Layout
import pro.jaltatia.pogodex.scan.ScanConfig
import pro.jaltatia.pogodex.scan.ScanService
import pro.jaltatia.pogodex.scan.ScanStats
import pro.jaltatia.pogodex.scan.Vision
import pro.jaltatia.pogodex.scan.live.LiveBanner.Chip
import pro.jaltatia.pogodex.scan.live.LiveBanner.Hint
import pro.jaltatia.pogodex.scan.pokedex.Small
import pro.jaltatia.pogodex.scan.pokedex.Species
import pro.jaltatia.pogodex.scan.pokedex.Store
import pro.jaltatia.pogodex.scan.video.CaptureService

/**
 * Scan assisté : lit les captures en direct et affiche les consignes dans une bannière
 * flottante, puis exporte le résultat à la fin.
 */
object LiveScan {
  private const val TAG = "PogodexLive"
  private const val POLL_MS = 70L          // ~14 trames/s max
  private const val IDLE_MS = 700L         // écart minimal entre deux appels de onIdle

  private var job: Job? = null
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private var banner: LiveBanner? = null

  @Volatile private var paused = false
  @Volatile private var stopping = false   // arrêt demandé : plus de mise à jour de la bannière
  @Volatile private var forceRequested = false // passage forcé d'écran, demandé par le bouton
  @Volatile internal var lastInfo: JSONObject? = null // dernière donnée reconnue
  internal val isPaused get() = paused

  val running get() = job?.isActive == true
  fun forceRescan() { if (running) forceRequested = true }
  /** Mode de capture courant (« pokedex » ou non). */
  internal var kind = ""

  fun canShowBanner(context: Context) =
    ScanService.instance != null || Settings.canDrawOverlays(context)

  fun start(context: Context, capture: CaptureService, what: String) {
    if (running) stop()
    kind = what
    val service = ScanService.instance
    paused = false
    forceRequested = false
    stopping = false
    val ui = if (service != null) LiveBanner(
      service, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
      { stop() },
      { forceRescan() },
      { paused = it },
    ) else LiveBanner(
      context.applicationContext, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      { stop() },
      { forceRescan() },
      { paused = it },
    )
    banner = ui
    val app = context.applicationContext
    scope.launch(Dispatchers.Main) {
      ui.show(if (what == "pokedex") "Scan assisté : Pokédex" else "Scan assisté : Pokémon")
      ui.setDirective("Préparation…", Hint.WAIT)
    }
    job = scope.launch {
      withContext(Dispatchers.Main) { ActiveService.refresh() }
      try {
        OpenCVLoader.initLocal()
        Vision.init(app)
        ScanConfig.load(app)
        Layout.init(app)
        ScanStats.init(app)
        GameMaster.load(app)
        if (what == "pokedex") PokedexLive(app, capture).run() else PokemonLive(app, capture).run()
      } catch (e: CancellationException) {
        // Annulation par stop() : pas une erreur, l'export se fait quand même.
      } catch (e: Exception) {
        Log.e(TAG, "scan assisté", e)
        // Leaves the error readable before finish() replaces it with the recap.
        directive("Erreur : ${e.message}", Hint.ALERT); delay(3000)
      } finally {
        // NonCancellable : export et fermeture de la bannière même après annulation.
        withContext(NonCancellable) { finish(app, ui, what) }
      }
    }
    // Runs however the job ends (normally, on error or cancelled), so the service state follows
    // running.
    job?.invokeOnCompletion {
      scope.launch(Dispatchers.Main) { ActiveService.refresh() }
    }
  }

  /** Arrêt demandé : annule le scan ; finish() se charge ensuite de l'export et de la bannière. */
  fun stop() {
    val j = job ?: return
    // A finished job has already exported; stopping must stay false for it.
    if (j.isCompleted) return
    // Set before cancelling so that updates still queued by the cancelled loop are dropped and do
    // not overwrite the stopping state.
    stopping = true
    j.cancel()
    // Reads the banner now, because finish() may set the field to null before this block runs.
    val b = banner              // capturé avant le passage sur le thread UI
    scope.launch(Dispatchers.Main) {
      b?.setStopping()
      ActiveService.refresh()
    }
    CaptureService.instance?.status("Arrêt du scan assisté…")
  }

  /** Exporte, affiche le récap, laisse s'effacer, ferme. Exécuté même après annulation. */
  private suspend fun finish(app: Context, ui: LiveBanner, kind: String) {
    val csv = withContext(Dispatchers.IO) {
      // A failed export becomes the recap text, so the banner is still shown and closed.
      runCatching {
        if (kind == "pokedex") "${Store(app).export(Species(app))}/pokedex.csv"
        else PokemonLive.export(app)
      }.getOrElse { "export impossible : ${it.message}" }
    }
    val recap = "Terminé — $csv" +
      (if (kind != "pokedex") "\nDepuis l'installation : ${ScanStats.summary()}" else "")
    withContext(Dispatchers.Main) { ui.setFinished(recap) }
    CaptureService.instance?.status("Scan assisté terminé — $csv")
    // Keeps the recap on screen before the banner is closed.
    delay(2500)
    withContext(Dispatchers.Main) { ui.hide(); if (banner === ui) banner = null }
  }

  /** Travail lancé hors du thread principal, sur le scope du scan. */
  internal fun background(block: suspend CoroutineScope.() -> Unit): Job =
    scope.launch(Dispatchers.IO, block = block)

  // Mises à jour de la bannière sur le thread UI, ignorées une fois l'arrêt demandé.
  internal fun directive(text: String, hint: Hint) {
    if (stopping) return
    scope.launch(Dispatchers.Main) { banner?.setDirective(text, hint) }
  }
  internal fun header(text: String, alert: Boolean, counter: String) {
    if (stopping) return
    scope.launch(Dispatchers.Main) { banner?.setHeader(text, alert, counter) }
  }
  internal fun chips(items: List<Pair<String, Chip>>) {
    if (stopping) return
    scope.launch(Dispatchers.Main) { banner?.setChips(items) }
  }
  /** Bas de la bannière, 0 sans bannière. */
  internal val bannerBottom: Int
    get() = banner?.bottom ?: 0
  /** Rectangle de la bulle de la bannière, null sans bannière. */
  internal val bubbleRect: Rect?
    get() = banner?.bubbleRect

  /**
   * Trame SANS la bannière : on la masque, on attend une trame fraîche (600 ms au plus),
   * on capture, puis on la réaffiche dans tous les cas.
   */
  internal suspend fun cleanGrab(capture: CaptureService): Frame? {
    // Without a banner there is nothing to hide, so the frame is grabbed without waiting.
    val b = banner ?: return capture.grab()
    withContext(Dispatchers.Main) { b.setHidden(true) }
    val since = SystemClock.uptimeMillis()
    return try {
      while (true) {
        val now = SystemClock.uptimeMillis()
        val latest = capture.latestAt
        // A frame stamped at least 80 ms after the banner was hidden is taken as free of the
        // banner.
        if (latest >= since + 80) break          // trame fraîche, prise après le masquage
        // A frame arrived after the hiding, but nothing newer for 100 ms: the screen is treated as
        // static and that frame is used.
        if (latest > since && now - latest >= 100) break
        // Upper bound of 600 ms, so a capture that has stopped delivering frames cannot block the
        // scan.
        if (now - since >= 600) break            // filet : plus de trames reçues
        delay(8)
      }
      capture.grab()
    } finally {
      withContext(Dispatchers.Main) { b.setHidden(false) }
    }
  }

  /**
   * Boucle commune : toutes les POLL_MS, la trame est comparée à la précédente. Après deux
   * comparaisons stables, onFrame reçoit la capture si l'écran diffère de la dernière trame
   * traitée ; sinon onIdle est rappelé, au plus une fois toutes les IDLE_MS. En pause, la
   * stabilité est remise à zéro ; un passage forcé appelle onForce et oublie la dernière
   * trame traitée.
   */
  internal suspend fun stableFrames(
    capture: CaptureService,
    from: () -> Int, to: () -> Int,
    onIdle: (suspend (Frame) -> Unit)? = null,
    onForce: (suspend () -> Unit)? = null,
    onFrame: suspend (Frame) -> Unit,
  ) {
    var previous: Small? = null
    var steady = 0
    // Dernière trame passée à onFrame.
    var anchor: Small? = null
    var lastHandled = 0L
    while (coroutineContext.isActive) {
      delay(POLL_MS)
      // Clearing previous means that after a resume the screen must settle again before anything
      // is handled.
      if (paused) { previous = null; steady = 0; continue }
      if (forceRequested) {
        forceRequested = false
        // Without an anchor, the next stable frame goes to onFrame even if the screen has not
        // changed.
        anchor = null
        onForce?.invoke()
      }
      val frame = capture.grab() ?: continue
      val grid = Small.of(frame.bmp)
      // Bounds are read again on every frame, so callers can change the compared range while the
      // loop runs.
      val still = previous != null && grid.diff(previous, from(), to()) < 1.5f
      steady = if (still) steady + 1 else 0
      previous = grid
      // steady reaches 2 only after three grabs in a row, each differing from the previous one by
      // less than 1.5.
      if (steady >= 2) {
        // Stricter threshold than the stability test: the screen counts as already handled only if
        // it is within 1.0 of the anchor.
        val known = anchor != null && grid.diff(anchor, from(), to()) < 1.0f
        if (known) {
          val now = SystemClock.uptimeMillis()
          // lastHandled starts at 0 and is only updated here, so the first idle call comes as soon
          // as the screen is known.
          if (onIdle != null && now - lastHandled >= IDLE_MS) {
            // A stop that lands during the grab must not reach a callback.
            coroutineContext.ensureActive()
            lastHandled = now
            onIdle(frame)
          }
          continue
        }
        coroutineContext.ensureActive()
        onFrame(frame)
        // The anchor is set only after onFrame returns, so if it throws the screen is not marked
        // as handled.
        anchor = grid
      }
    }
  }
}
