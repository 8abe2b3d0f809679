/*
 * Calls MoonaniClient.spawns against the moonani stub with its API switched off, so the client
 * falls back to the page. It checks the rows it maps: the dex filter, the despawn time in
 * milliseconds, the coordinate text and the raw IV text.
 */
package pro.jaltatia.pogodex.coords

import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.jaltatia.pogodex.stubs.Hosts
import pro.jaltatia.pogodex.stubs.MoonaniServer

@RunWith(RobolectricTestRunner::class)
class MoonaniClientTest {
    private val moonani = MoonaniServer().start()

    @After fun tearDown() = moonani.stop()

    @Test
    fun withoutTheApiThePageIsReadInTheServersLocalTime() {
        Hosts.route(mapOf("moonani.com" to moonani.url))
        moonani.apiUp = false
        // end is in epoch seconds, and despawn_ms is expected to be exactly end × 1000, so reading
        // the page's local time must not shift it.
        val end = Instant.now().plusSeconds(600).epochSecond
        fun spawn(dex: Int) = JSONObject().put("number", dex).put("name", "Carapuce").put("latitude", 48.86).put("longitude", 2.3)
            .put("endTime", end).put("iv", 100.0).put("attack", 15).put("defense", 15).put("hp", 15).put("cp", 600).put("level", 25.0)
        moonani.spawns += spawn(7)
        moonani.spawns += spawn(8)
        // Only dex 7 is asked for, so the dex 8 spawn is dropped.
        val rows = MoonaniClient.spawns(48.8584 to 2.2945, listOf(7))
        assertEquals(listOf(7), rows.map { it.getInt("pokemon_id") })
        assertEquals(end * 1000, rows[0].getLong("despawn_ms"))
        assertEquals("48.86,2.3", rows[0].getString("coords"))
        assertEquals("15/15/15", rows[0].getString("raw_iv"))
    }
}
