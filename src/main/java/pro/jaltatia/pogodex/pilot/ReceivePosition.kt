package pro.jaltatia.pogodex.pilot

import kotlinx.coroutines.channels.Channel

/** Reçoit la prochaine position du canal. */
internal suspend fun receivePosition(positions: Channel<Pair<Double, Double>>): Pair<Double, Double> =
    positions.receive()
