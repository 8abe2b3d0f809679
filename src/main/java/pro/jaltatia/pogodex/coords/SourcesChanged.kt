package pro.jaltatia.pogodex.coords

private fun sourcesChanged() {
    // Nothing to restart while the bubble is inactive or has no context.
    if (!CoordsBubble.active) return
    val s = CoordsSettings
    val ctx = CoordsBubble.ctx ?: return
    if (s.spawnToken(ctx) == null) CoordsBubble.cooldownUntil = 0L  // plus de source : plus de trêve
    CoordsBubble.restart()
}
