/*
 * Plain JUnit checks, without Robolectric, of the gym math. S2 cell ids and the cover are compared
 * with the S2 geometry library, the cooldown lookup and its short text are checked, and so is the
 * order of the gym route.
 */
package pro.jaltatia.pogodex.gyms

import com.google.common.geometry.S2CellId
import com.google.common.geometry.S2LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GymRulesTest {
    /**
     * Gives the S2 library's id for the cell at the given level, used as the expected value.
     */
    private fun reference(lat: Double, lng: Double, level: Int) =
        S2CellId.fromLatLng(S2LatLng.fromDegrees(lat, lng)).parent(level).id()

    @Test
    fun cellsMatchTheS2LibraryOnEveryFaceAndTheCoverReachesTheRim() {
        // The points include ones near both poles and the antimeridian, so several cube faces are
        // tested.
        val points = listOf(48.8584 to 2.2945, -33.86 to 151.21, 40.71 to -74.0, 89.9 to 10.0, -89.9 to -170.0, 0.1 to 179.9, 35.0 to 100.0)
        for ((lat, lng) in points) for (level in listOf(10, 14, 17)) {
            assertEquals("$lat,$lng@$level", reference(lat, lng, level), S2.cellId(lat, lng, level))
        }
        val cover = S2.cover(48.8584, 2.2945, 1.0, 14).toSet()
        // Points at 0.95 km in eight directions fall in covered cells.
        for (k in 0 until 8) {
            val a = Math.toRadians(k * 45.0)
            // 0.95 km becomes degrees at 111.32 km per degree of latitude, with longitude scaled
            // by cos(latitude).
            val lat = 48.8584 + 0.95 / 111.32 * Math.cos(a)
            val lng = 2.2945 + 0.95 / (111.32 * Math.cos(Math.toRadians(48.8584))) * Math.sin(a)
            assertTrue("direction $k", reference(lat, lng, 14) in cover)
        }
        // The token is the cell id as unsigned decimal; this cell's id is negative as a signed
        // Long.
        assertEquals("decimal, unsigned", java.lang.Long.toUnsignedString(reference(-33.86, 151.21, 14)), S2.token(reference(-33.86, 151.21, 14)))
    }

    @Test
    fun cooldownsGrowWithDistanceAndReadShort() {
        // The steps change just above 1 and just above 5: 1.01 and 5.0 both give 120, while 5.01
        // gives 360.
        assertEquals(listOf(30, 120, 120, 360, 7200), listOf(0.5, 1.01, 5.0, 5.01, 1500.0).map(::cooldownSeconds))
        // 3900 s is 65 minutes, which reads as "1 h 05".
        assertEquals(listOf("24 s", "8 min", "2 h", "1 h 05"), listOf(24, 480, 7200, 3900).map(::formatCooldown))
    }

    @Test
    fun theRouteUnfoldsTheNearestNeighbourTour() {
        // The route starts from 48.85,2.35, which is passed to GymRoute.order below.
        val gyms = listOf(48.8534 to 2.3369, 48.8552 to 2.3527, 48.846 to 2.3359, 48.8573 to 2.3492, 48.8544 to 2.3614)
            .mapIndexed { i, (lat, lng) -> Gym("g$i", "", lat, lng, null) }
        // Plus proche voisin depuis le départ : g1, g3, g4, g0, g2 (4,5 km) ; le 2-opt ramène g4 en tête (3,8 km).
        assertEquals(listOf("g4", "g1", "g3", "g0", "g2"), GymRoute.order(gyms, 48.85 to 2.35).map { it.id })
    }
}
