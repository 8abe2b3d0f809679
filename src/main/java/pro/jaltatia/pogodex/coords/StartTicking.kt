package pro.jaltatia.pogodex.coords

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun startTicking(scope: CoroutineScope) {
    while (scope.isActive) {
        // réveil juste après la seconde
        delay(1_000 - System.currentTimeMillis() % 1_000)
        CoordsBubble.tick()
    }
}
