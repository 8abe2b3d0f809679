package pro.jaltatia.pogodex.pilot

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Callback qui reprend la continuation avec la chaîne reçue, si elle est encore active. */
internal class NextSpawnCallback(
    private val cont: CancellableContinuation<String>,
) : (String) -> Unit {
    override fun invoke(str: String) {
        if (cont.isActive) cont.resume(str)
    }
}
