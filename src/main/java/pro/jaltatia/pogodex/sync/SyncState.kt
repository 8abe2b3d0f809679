package pro.jaltatia.pogodex.sync

import java.util.concurrent.CopyOnWriteArraySet

/**
 * État de la synchro : dernier instantané connu, transmis à chaque mise à jour aux écouteurs
 * inscrits.
 */
object SyncState {

    data class Snapshot(
        val running: Boolean = false,
        val phase: String = "idle",
        val done: Int = 0,
        val total: Int = 0,
        val error: String? = null,
    )

    @Volatile
    var current: Snapshot = Snapshot()
        private set

    private val listeners = CopyOnWriteArraySet<(Snapshot) -> Unit>()

    fun update(snapshot: Snapshot) {
        current = snapshot
        listeners.forEach { it(snapshot) }
    }

    fun addListener(listener: (Snapshot) -> Unit) { listeners.add(listener) }
    fun removeListener(listener: (Snapshot) -> Unit) { listeners.remove(listener) }
}
