package pro.jaltatia.pogodex.pilot

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import pro.jaltatia.pogodex.coords.CoordsBubble
import pro.jaltatia.pogodex.coords.PlayerLocation
import pro.jaltatia.pogodex.coords.VisitedPlaces
import pro.jaltatia.pogodex.scan.Ocr
import pro.jaltatia.pogodex.scan.ScanService
import pro.jaltatia.pogodex.scan.Txt

/**
 * Le pilotage : à chaque tour, on touche le pokémon du bas de la liste du
 * jeu, ou on demande le spawn suivant à la bulle ; on attend l'annonce d'un
 * 100 %, on marche autour du point, et on tente la capture des shiny.
 */
object PilotEngine {
  private const val TAG = "PogodexPilot"
  private const val GAME = "com.nianticlabs.pokemongo"
  private const val GAME_WAIT_MS = 30_000L
  private const val TOOL_GRACE_MS = 5_000L

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private var job: Job? = null
  private var toolTimer: Job? = null

  @Volatile private var pending: Hundo? = null
  @Volatile private var gameSeen = false
  @Volatile var halted = false
  private var index = 0
  private var tapAt = 0L
  private var wakeLock: PowerManager.WakeLock? = null
  private var awakeView: View? = null
  private var screenOff: BroadcastReceiver? = null

  /** Tours, 100 %, shiny, shiny capturés, marches, lieux déjà visités. */
  internal val stats = IntArray(6)

  /** Dernier événement, affiché dans la bulle. */
  internal var last = ""

  private val TOOLS = setOf("com.theappninjas.fakegpsjoystick", "com.pokemod.app.public")
  private val MOVED = Any()
  private val SEEN = Any()
  private var slots: List<Int> = emptyList()
  private val IVS = Regex("\\b\\d{1,2}\\s*/\\s*\\d{1,2}\\s*/\\s*\\d{1,2}\\b")
  private val ocr by lazy { Ocr() }

  val running: Boolean get() = job?.isActive == true

  /**
   * Pokemod vient d'afficher un 100 %. [teleport], s'il est donné, est
   * l'action de la notification de Pokemod : elle téléporte le perso sur le
   * point.
   */
  fun onHundo(c: Context, shiny: Boolean, text: String, teleport: PendingIntent? = null): Boolean {
    if (!running) return false

    // Un shiny en attente n'est remplacé que par un autre shiny.
    val strongest = pending
    if (strongest == null || !strongest.shiny || shiny) {
      pending = Hundo(shiny, text, teleport)
    }
    return true
  }

  /**
   * L'app au premier plan a changé. Le jeu et les outils du pilote sont
   * tolérés ; tout autre écran arrête le pilotage.
   */
  fun onForeground(c: Context, pkg: String) {
    if (!running) return
    toolTimer?.cancel()
    toolTimer = null

    if (pkg == GAME) gameSeen = true
    else if (pkg in TOOLS) toolTimer = scope.launch {
      delay(TOOL_GRACE_MS)
      halt(c, "jeu quitté (" + label(c, pkg) + ")")
    }
    else halt(c, "jeu quitté (" + label(c, pkg) + ")")
  }

  internal fun label(c: Context, pkg: String): String =
    try { c.packageManager.getApplicationInfo(pkg, 0).loadLabel(c.packageManager).toString() } catch (_: Throwable) { pkg }

  /** Arrête tout et referme la session du pilotage. */
  fun halt(c: Context, why: String) {
    if (!running) return
    val app = c.applicationContext
    Log.w(TAG, "pilotage arrêté : $why")
    halted = true
    stop(app)

    Pilot.set(app, false) { err ->
      if (err != null) Log.w(TAG, "fermeture de la session impossible : $err")
    }

    Toast.makeText(app, "Pilotage arrêté : $why", Toast.LENGTH_LONG).show()
  }

  /** Arme ou désarme le récepteur d'extinction de l'écran. */
  internal fun watchScreen(c: Context, on: Boolean) {
    screenOff?.let { runCatching { c.unregisterReceiver(it) } }
    screenOff = null
    if (!on) return

    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        halt(context, "écran éteint")
      }
    }
    val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      c.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      c.registerReceiver(receiver, filter)
    }
    screenOff = receiver
  }

  /**
   * Le jeu est bien au premier plan ? Sinon on l'y ramène, et on patiente.
   */
  private suspend fun ensureGame(c: Context, svc: ScanService): Boolean {
    val pkg = svc.foreground
    if (gameSeen && pkg == GAME) return true

    // Un des outils du pilote est au premier plan : on le laisse.
    if (gameSeen && pkg in TOOLS) {
      delay(500)
      return false
    }

    last = "ouverture du jeu"
    report(c, summary())
    svc.launchGame()

    val asked = System.currentTimeMillis()
    while (System.currentTimeMillis() - asked < GAME_WAIT_MS) {
      delay(500)
      if (svc.foreground == GAME) break
      // Aucune app connue au premier plan, ni avant ni après : au bout de
      // quelques secondes, on cesse d'attendre.
      if (pkg == null && svc.foreground == null && System.currentTimeMillis() - asked >= 3_000) break
    }

    val now = svc.foreground
    if (now != GAME && now != null) {
      halt(c, "jeu absent de l'écran (" + label(c, now) + ")")
      return false
    }

    gameSeen = true
    delay(2_000)
    return true
  }

  /** Lance le pilotage, sauf s'il tourne déjà ou a été arrêté. */
  fun start(c: Context) {
    if (running || halted) return
    val app = c.applicationContext
    pending = null
    index = 0
    stats.fill(0)
    last = ""
    slots = emptyList()

    gameSeen = ScanService.instance?.foreground == GAME

    job = scope.launch { runPilot(app) }
  }

  /** L'écran du téléphone reste allumé tant que le pilotage tourne. */
  @Suppress("DEPRECATION")
  private fun keepAwake(on: Boolean) {
    val screen = awakeView

    if (!on) {
      screen?.let { view ->
        runCatching { view.context.getSystemService(WindowManager::class.java).removeView(view) }
      }
      awakeView = null

      wakeLock?.takeIf { it.isHeld }?.let { runCatching { it.release() } }
      wakeLock = null
      return
    }

    val service = ScanService.instance ?: return

    if (wakeLock?.isHeld != true) {
      // Écran allumé en pleine luminosité, réveillé s'il était éteint.
      @Suppress("DEPRECATION")
      val lock = service.getSystemService(PowerManager::class.java).newWakeLock(
        PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
          PowerManager.ACQUIRE_CAUSES_WAKEUP,
        "pogodex:pilotage"
      )
      lock.setReferenceCounted(false)
      lock.acquire()
      wakeLock = lock
    }

    if (screen != null) return

    val overlay = View(service)
    @Suppress("DEPRECATION")
    val params = WindowManager.LayoutParams(
      1, 1,
      WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
      PixelFormat.TRANSLUCENT
    )

    runCatching {
      service.getSystemService(WindowManager::class.java).addView(overlay, params)
    }.onFailure { Log.w(TAG, "écran allumé impossible", it) }
      .onSuccess { awakeView = overlay }
  }

  fun stop(c: Context? = null) {
    toolTimer?.cancel()
    toolTimer = null

    c?.let { watchScreen(it.applicationContext, false) }
    keepAwake(false)

    c?.let { SleepBlock.release(it) }

    if (job != null) CoordsBubble.pilotDocked = false

    job?.cancel()
    job = null
    pending = null
  }

  /** "1 tour" / "3 tours" : la bulle est étroite. */
  private fun plural(n: Int, unit: String) = "$n $unit" + (if (n > 1) "s" else "")

  internal fun summary(): String {
    val (rounds, hundos, shinies, caught, walks, revisits) =
      listOf(stats[0], stats[1], stats[2], stats[3], stats[4], stats[5])
    return listOfNotNull(
      plural(rounds, "tour"),
      "$hundos × 100 %",
      if (shinies > 0) "$shinies shiny (${plural(caught, "capturé")})" else null,
      if (walks > 0) plural(walks, "marche") else null,
      if (revisits > 0) plural(revisits, "déjà visité") else null,
      last.takeIf { it.isNotEmpty() },
    ).joinToString(" · ")
  }

  private operator fun <T> List<T>.component6(): T = this[5]

  internal fun report(c: Context, text: String) {
    Pilot.botStatus(c, text)
  }

  /** Un tour de pilotage. */
  internal suspend fun round(c: Context) {
    val svc = ScanService.instance
    if (svc == null) {
      last = "service d'accessibilité Pogodex inactif"
      delay(15_000)
      return
    }
    if (!ensureGame(c, svc)) return

    keepAwake(true)
    SleepBlock.hold(c)
    val s = PilotSettings(c)
    stats[0]++

    // Un 100 % arrivé entre deux tours passe en premier.
    val waiting = take()
    if (waiting != null && handle(c, svc, s, waiting)) return

    slots = listSlots(svc, s)
    if (slots.isNotEmpty()) {
      val y = slots.max()
      Log.i(TAG, "pokémon du bas de la liste (" + slots.size + " entrées) : (" + s.listX + ", " + y + ")")
      tapAt = System.currentTimeMillis()
      svc.tap(s.listX, y.toFloat())
    } else {
      Log.i(TAG, "liste vide : spawn suivant de la bulle")
      index = 0
      val next = nextSpawn(c)
      if (next == null || !next.startsWith("ok")) {
        val why = next?.removePrefix("aucun : ") ?: "pas de spawn"
        last = "liste épuisée, $why : marche"
        Log.i(TAG, last)
        val found = walk(c, s) ?: waitHundo(s.afterWalkMs) ?: return
        handle(c, svc, s, found)
        return
      }
      Log.i(TAG, "spawn suivant de la bulle : $next")
    }

    // Un 100 % ordinaire annoncé avant le toucher ne concerne pas ce pokémon.
    val old = pending
    if (old != null && !old.shiny && old.at < tapAt) pending = null
    delay(s.afterTapMs)

    val after = waitAfterTap(c, s.notifWaitMs)
    if (after is Hundo) {
      handle(c, svc, s, after)
      return
    }
    if (after == SEEN) {
      stats[5]++
      last = "lieu déjà visité"
      Log.i(TAG, "lieu déjà visité")
      return
    }

    val here = PlayerLocation.last(c)
    if (here == null) {
      last = "position inconnue : suivant"
      Log.w(TAG, "position inconnue : suivant")
      return
    }
    Log.i(TAG, "pas encore annoncé : marche en cercle autour du pokémon")

    var circled = withPositions(c) { walkCircles(it, s, c, here) }
    while (circled !is Hundo) {
      if (circled != MOVED) {
        last = "pas annoncé dans " + s.circleMaxM.toInt() + " m : suivant"
        Log.i(TAG, last)
        walkTo(c, s, PlayerLocation.last(c) ?: here, here)
        return
      }
      val moved = PlayerLocation.last(c) ?: return
      last = "pokémon choisi à la main : marche arrêtée"
      Log.i(TAG, "pokémon choisi à la main : marche arrêtée")
      val next = waitAfterTap(c, s.notifWaitMs)
      if (next is Hundo) {
        handle(c, svc, s, next)
        return
      }
      if (next == SEEN) {
        stats[5]++
        last = "lieu déjà visité"
        return
      }
      circled = withPositions(c) { walkCircles(it, s, c, moved) }
    }
    handle(c, svc, s, circled)
  }

  private suspend fun walkCircles(c: Context, s: PilotSettings, center: Pair<Double, Double>): Any? =
    withPositions(c) { positions ->
      var radius = 0.0
      var found: Any? = null
      while (found == null && radius < s.circleMaxM) {
        radius += s.walkMeters
        for (k in 0 until 8) {
          val point = offset(center, radius, k * PI / 4)
          Pilot.goTo(c, point)
          found = nextStep(positions, point)
          if (found != null) break
        }
      }
      found
    }

  private suspend fun walkTo(
    c: Context,
    s: PilotSettings,
    from: Pair<Double, Double>,
    to: Pair<Double, Double>
  ): Any? =
    withPositions(c) { positions ->
      Pilot.goTo(c, to)
      nextStep(positions, to)
    }

  /**
   * Attend la position suivante. Rend le 100 % annoncé, MOVED si le joueur a
   * été téléporté loin du point envoyé, sinon null.
   */
  internal suspend fun nextStep(positions: Channel<Pair<Double, Double>>, sent: Pair<Double, Double>?): Any? {
    val pos = withTimeoutOrNull(2_500) { positions.receive() }
    take()?.let { return it }
    if (pos != null && sent != null && meters(pos, sent) > 25.0) {
      Log.i(TAG, "téléportation pendant la marche (pokémon choisi à la main) : marche arrêtée")
      return MOVED
    }
    return null
  }

  /** Fait tourner [block] avec les positions GPS reçues pendant ce temps. */
  @SuppressLint("MissingPermission")
  private suspend fun <T> withPositions(
    c: Context,
    block: suspend (Channel<Pair<Double, Double>>) -> T
  ): T {
    val positions = Channel<Pair<Double, Double>>(Channel.CONFLATED)
    val lm = c.getSystemService(LocationManager::class.java)
    val listener = LocationListener { l -> positions.trySend(l.latitude to l.longitude) }
    if (PlayerLocation.granted(c)) {
      runCatching {
        lm?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
      }
    }
    try {
      return block(positions)
    } finally {
      runCatching { lm?.removeUpdates(listener) }
      positions.close()
    }
  }

  /** Le point à [m] mètres de [center] dans la direction [a] (111 320 m par degré). */
  internal fun offset(center: Pair<Double, Double>, m: Double, a: Double): Pair<Double, Double> {
    val (lat, lng) = center
    return (cos(a) * m / 111_320.0 + lat) to
      (lng + m * sin(a) / (max(0.2, cos(lat * PI / 180)) * 111_320.0))
  }

  internal fun meters(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val dy = (b.first - a.first) * 111_320.0
    val dx = (b.second - a.second) * 111_320.0 * cos(a.first * PI / 180)
    return sqrt(dx * dx + dy * dy)
  }

  /**
   * Attend au plus [ms] une annonce. Rend SEEN si la bulle voit le lieu comme
   * déjà visité pendant deux secondes de suite.
   */
  private suspend fun waitAfterTap(c: Context, ms: Long): Any? {
    val end = System.currentTimeMillis() + ms
    var seenSince = 0L
    while (System.currentTimeMillis() < end) {
      take()?.let { return it }
      if (VisitedPlaces.stateFor(c) is VisitedPlaces.State.Seen) {
        if (seenSince == 0L) seenSince = System.currentTimeMillis()
        else if (System.currentTimeMillis() - seenSince >= 2_000) return SEEN
      } else {
        seenSince = 0L
      }
      delay(150)
    }
    return take()
  }

  private fun take(): Hundo? {
    val h = pending
    pending = null
    return h
  }

  private suspend fun waitHundo(ms: Long): Hundo? {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
      take()?.let { return it }
      delay(150)
    }
    return null
  }

  private suspend fun handle(c: Context, svc: ScanService, s: PilotSettings, h: Hundo): Boolean {
    stats[1]++
    Log.i(TAG, (if (h.shiny) "100 % shiny" else "100 %") + " : " + h.text)
    if (!h.shiny) {
      last = "100 % : " + h.text.take(60)
      return true
    }
    stats[2]++
    last = "shiny : " + h.text.take(60)
    report(c, summary())
    if (`catch`(c, svc, s, h.teleport, targetName(h.text))) {
      stats[3]++
      last = "shiny capturé : " + h.text.take(50)
    }
    return true
  }

  private suspend fun `catch`(
    c: Context,
    svc: ScanService,
    s: PilotSettings,
    teleport: PendingIntent?,
    target: String?
  ): Boolean {
    val deadline = System.currentTimeMillis() + s.cooldownMaxMs + 600_000
    while (System.currentTimeMillis() < deadline) {
      if (teleport != null) {
        runCatching { teleport.send() }
          .onFailure { Log.w(TAG, "capture : téléportation de Pokemod impossible", it) }
        delay(3_000)
      }
      if (!openEncounter(c, svc, s, target)) {
        Log.w(TAG, "capture : rencontre introuvable")
        return false
      }
      svc.tap(s.throwX, s.ballY)
      delay(700)

      val cooldown = readCooldown(svc)
      if (cooldown != null && cooldown > 0) {
        if (cooldown > s.cooldownMaxMs) {
          last = "shiny : cooldown de " + cooldown / 60_000 + " min, trop long"
          Log.i(TAG, last)
          svc.tap(s.fleeX, s.fleeY)
          return false
        }
        last = "shiny : cooldown " + cooldown / 60_000 + " min " + cooldown / 1000 % 60 + " s, attente"
        Log.i(TAG, last)
        report(c, summary())
        svc.tap(s.fleeX, s.fleeY)
        delay(cooldown + 3_000)
        continue
      }

      val tries = s.throws
      var thrown = 0
      while (thrown < tries) {
        svc.swipe(s.throwX, s.throwFromY, s.throwX, s.throwToY, s.throwMs)
        delay(s.throwWaitMs)
        when (screen(c, svc)) {
          Screen.ENCOUNTER -> thrown++
          Screen.MAP -> {
            Log.i(TAG, "capture : rencontre terminée")
            return true
          }
          Screen.OTHER -> {
            keepCapture(c, svc, "capture-fin")
            svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
            delay(1_500)
            return true
          }
        }
      }
      // Tous les lancers faits, la rencontre est encore ouverte : on fuit.
      svc.tap(s.fleeX, s.fleeY)
      return false
    }
    return false
  }

  /**
   * Ouvre la rencontre avec [target] : toucher aux pieds du perso en
   * tournant la caméra, puis autour de ce point.
   */
  internal suspend fun openEncounter(c: Context, svc: ScanService, s: PilotSettings, target: String? = null): Boolean {
    for (attempt in 0..s.rotations) {
      svc.tap(s.pokemonX, s.pokemonY)
      delay(2_500)
      val seen = screen(c, svc)
      Log.i(TAG, "capture : toucher des pieds (essai " + (attempt + 1) + ") → " + seen)
      when (seen) {
        Screen.ENCOUNTER -> {
          if (isTarget(svc, target)) return true
          wrongPokemon(svc, s)
        }
        Screen.MAP -> {}
        Screen.OTHER -> closeWindow(c, svc, s)
      }

      if (attempt >= 1 && ClaudeVision.enabled(c) && screenOnce(c, svc) == Screen.MAP) {
        val bmp = runCatching { svc.capture().bmp }.getOrNull()
        val tap = if (bmp != null) ClaudeVision.locatePokemon(c, bmp, target) else null
        if (tap != null) {
          Log.i(TAG, "capture : IA → toucher en (" + tap.x.toInt() + ", " + tap.y.toInt() + ") : " + tap.reason)
          svc.tap(tap.x, tap.y)
          delay(2_500)
          when (screen(c, svc)) {
            Screen.ENCOUNTER -> {
              if (isTarget(svc, target)) return true
              wrongPokemon(svc, s)
            }
            Screen.MAP -> {}
            Screen.OTHER -> closeWindow(c, svc, s)
          }
        }
      }

      svc.swipe(250f, s.rotateY, 830f, s.rotateY, 700)
      delay(1_500)
    }

    for ((x, y) in searchPoints(s)) {
      svc.tap(x, y)
      delay(2_500)
      val seen = screen(c, svc)
      Log.i(TAG, "capture : toucher en (" + x.toInt() + ", " + y.toInt() + ") → " + seen)
      when (seen) {
        Screen.ENCOUNTER -> {
          if (isTarget(svc, target)) return true
          wrongPokemon(svc, s)
        }
        Screen.MAP -> {}
        Screen.OTHER -> closeWindow(c, svc, s)
      }
    }
    return false
  }

  /** Le nom du pokémon dans le texte de l'annonce, s'il s'y trouve. */
  private fun targetName(text: String): String? {
    val match = Regex("\u2728\\s*([^\u2728]+?)\\s*\u2728").find(text)
      ?: Regex("(?:100\\s*%|\ud83d\udcaf|shundo)\\s*(.+?)\\s+is nearby", RegexOption.IGNORE_CASE).find(text)
    return match?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
  }

  /** La rencontre ouverte est-elle [target] en 15/15/15 ? */
  private suspend fun isTarget(svc: ScanService, target: String?): Boolean {
    if (target == null) return true
    val bmp = try {
      svc.capture().bmp
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      return false
    }
    val text = runCatching { ocr.words(bmp, Rect(0, 450, bmp.width, 1000)) }
      .getOrElse { emptyList() }
      .joinToString(" ") { it.text }
    val ok = Txt.plain(text).contains(Txt.plain(target)) &&
      Regex("15\\s*/\\s*15\\s*/\\s*15").containsMatchIn(text)
    Log.i(TAG, "capture : rencontre « " + text + " » " +
      (if (ok) "= $target 100 %" else "≠ $target 100 % : autre pokémon"))
    return ok
  }

  private suspend fun wrongPokemon(svc: ScanService, s: PilotSettings) {
    svc.tap(s.fleeX, s.fleeY)
    delay(2_000)
  }

  /** Ferme une fenêtre qui recouvre la carte : bouton, retour, puis l'IA. */
  private suspend fun closeWindow(c: Context, svc: ScanService, s: PilotSettings) {
    keepCapture(c, svc, "fenetre")
    svc.tap(s.throwX, s.closeY)
    delay(1_500)
    if (screenOnce(c, svc) == Screen.OTHER) {
      svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
      delay(1_500)
    }
    if (!ClaudeVision.enabled(c)) return
    if (screenOnce(c, svc) != Screen.OTHER) return
    val bmp = runCatching { svc.capture().bmp }.getOrNull() ?: return
    val tap = ClaudeVision.dismissButton(c, bmp) ?: return
    Log.i(TAG, "capture : IA → bouton (" + tap.x.toInt() + ", " + tap.y.toInt() + ") : " + tap.reason)
    svc.tap(tap.x, tap.y)
    delay(1_500)
  }

  fun testEncounter(c: Context, target: String? = null) {
    val app = c.applicationContext
    val svc = ScanService.instance
    if (svc == null) {
      Log.w(TAG, "essai : service d'accessibilité inactif")
      return
    }
    scope.launch { openEncounter(app, svc, PilotSettings(app), target) }
  }

  /** Le point du pokémon, puis des ellipses de plus en plus larges autour. */
  private fun searchPoints(s: PilotSettings): List<Pair<Float, Float>> =
    listOf(s.pokemonX.toFloat() to s.pokemonY.toFloat()) + listOf(70, 130, 190, 250).flatMap { r ->
      (0 until 8).map { k ->
        val a = k * PI / 4 + PI / 2
        (s.pokemonX + cos(a) * r).toFloat() to (s.pokemonY + r * 0.75 * sin(a)).toFloat()
      }
    }

  /** Comme [screenOnce], avec un second essai si l'écran n'est pas reconnu. */
  private suspend fun screen(c: Context, svc: ScanService): Screen {
    val first = screenOnce(c, svc)
    if (first != Screen.OTHER) return first
    delay(1_500)
    return screenOnce(c, svc)
  }

  /** Rencontre si des IV se lisent, carte si la liste est visible, sinon autre. */
  private suspend fun screenOnce(c: Context, svc: ScanService): Screen {
    val bmp = try {
      svc.capture().bmp
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      return Screen.OTHER
    }
    val words = runCatching { ocr.words(bmp, Rect(0, 450, bmp.width, 1000)) }.getOrElse { emptyList() }
    if (words.any { IVS.containsMatchIn(it.text) }) return Screen.ENCOUNTER
    if (IVS.containsMatchIn(words.joinToString("") { it.text })) return Screen.ENCOUNTER
    return if (listSlots(svc, PilotSettings(c)).isNotEmpty()) Screen.MAP else Screen.OTHER
  }

  /** Le délai restant avant de pouvoir lancer, en millisecondes, s'il est affiché. */
  internal suspend fun readCooldown(svc: ScanService): Long? {
    val bmp = try {
      svc.capture().bmp
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      return null
    }
    val text = runCatching { ocr.words(bmp, Rect(60, 950, 1020, 1450)) }
      .getOrElse { emptyList() }
      .joinToString(" ") { it.text }
    if (!text.contains("cooldown", ignoreCase = true)) return null

    fun part(unit: String): Long =
      Regex("(\\d+)\\s*" + unit + "\\b").find(text)?.groupValues?.get(1)?.toLong() ?: 0L

    val ms = ((part("h") * 60 + part("m")) * 60 + part("s")) * 1000
    Log.i(TAG, "cooldown lu : « " + text + " » → " + ms / 1000 + " s")
    return ms
  }

  /** Garde une capture de l'écran dans le dossier "pilot" de l'app. */
  private suspend fun keepCapture(c: Context, svc: ScanService, name: String) {
    runCatching {
      val bmp = svc.capture().bmp
      val file = File(c.getExternalFilesDir("pilot"), name + "-" + System.currentTimeMillis() + ".png")
      FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
  }

  /** Marche de walkMeters dans une direction au hasard. */
  private suspend fun walk(c: Context, s: PilotSettings): Hundo? {
    val here = PlayerLocation.last(c)
    if (here == null) {
      Log.w(TAG, "marche impossible : position inconnue")
      return null
    }
    stats[4]++
    val to = offset(here, s.walkMeters, Random.nextDouble(0.0, 2 * PI))
    return walkTo(c, s, here, to) as? Hundo
  }

  private suspend fun nextSpawn(c: Context): String? = suspendCancellableCoroutine { cont ->
    CoordsBubble.pilotNext(c) { if (cont.isActive) cont.resume(it) }
  }

  /**
   * Les ordonnées des entrées de la liste du jeu : des cercles clairs, cherchés
   * du bas vers le haut, jusqu'au premier trou après une entrée.
   */
  private suspend fun listSlots(svc: ScanService, s: PilotSettings): List<Int> {
    val bmp = try {
      svc.capture().bmp
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Log.w(TAG, "capture impossible : " + e.message)
      return emptyList()
    }
    val ys = ArrayList<Int>()
    for (i in 0 until s.listMax) {
      val y = s.listBottomY - s.listStep * i
      if (y - 50 < 0) break
      val light = (0 until 16).count { k ->
        val a = k * PI / 8
        val px = bmp.getPixel(
          (s.listX + cos(a) * 44).toInt().coerceIn(0, bmp.width - 1),
          (y + 44 * sin(a)).toInt().coerceIn(0, bmp.height - 1)
        )
        val r = Color.red(px)
        val g = Color.green(px)
        val b = Color.blue(px)
        (r + g + b) / 3 >= 150 && max(r, max(g, b)) - min(r, min(g, b)) <= 45
      }
      if (light >= 12) ys.add(y)
      else if (ys.isNotEmpty()) break
    }
    return ys.sorted()
  }

  private class Hundo(
    val shiny: Boolean,
    val text: String,
    val teleport: PendingIntent? = null,
    val at: Long = System.currentTimeMillis()
  )

  private enum class Screen { MAP, ENCOUNTER, OTHER }
}
