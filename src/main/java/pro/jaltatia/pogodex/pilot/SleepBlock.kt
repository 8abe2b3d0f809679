package pro.jaltatia.pogodex.pilot

import android.content.Context
import android.os.PowerManager

/**
 * Empêche le téléphone de se mettre en veille pendant le pilotage : l'écran reste allumé
 * tant que le verrou est tenu. Tenir ou relâcher deux fois ne change rien.
 */
object SleepBlock {
    private var lock: PowerManager.WakeLock? = null

    @Suppress("DEPRECATION")
    fun hold(c: Context) {
        if (lock?.isHeld == true) return
        lock = c.applicationContext.getSystemService(PowerManager::class.java)
            .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "pogodex:veille")
            .apply { setReferenceCounted(false); acquire() }
    }

    fun release(c: Context) {
        lock?.takeIf { it.isHeld }?.let { runCatching { it.release() } }
        lock = null
    }
}
