package pro.jaltatia.pogodex.gyms

import com.google.common.geometry.S2CellId
import com.google.common.geometry.S2LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GymRulesTest {
    private fun reference(lat: Double, lng: Double, level: Int) =
        S2CellId.fromLatLng(S2LatLng.fromDegrees(lat, lng)).parent(level).id()

    @Test
    fun cellsMatchTheS2LibraryOnEveryFaceAndTheCoverReachesTheRim() {
        val points = listOf(48.8584 to 2.2945, -33.86 to 151.21, 40.71 to -74.0, 89.9 to 10.0, -89.9 to -170.0, 0.1 to 179.9, 35.0 to 100.0)
        for ((lat, lng) in points) for (level in listOf(10, 14, 17)) {
            assertEquals("$lat,$lng@$level", reference(lat, lng, level), S2.cellId(lat, lng, level))
        }
        val cover = S2.cover(48.8584, 2.2945, 1.0, 14).toSet()
        // Points at 0.95 km in eight directions fall in covered cells.
        for (k in 0 until 8) {
            val a = Math.toRadians(k * 45.0)
            val lat = 48.8584 + 0.95 / 111.32 * Math.cos(a)
            val lng = 2.2945 + 0.95 / (111.32 * Math.cos(Math.toRadians(48.8584))) * Math.sin(a)
            assertTrue("direction $k", reference(lat, lng, 14) in cover)
        }
        assertEquals("decimal, unsigned", java.lang.Long.toUnsignedString(reference(-33.86, 151.21, 14)), S2.token(reference(-33.86, 151.21, 14)))
    }

    @Test
    fun cooldownsGrowWithDistanceAndReadShort() {
        assertEquals(listOf(30, 120, 120, 360, 7200), listOf(0.5, 1.01, 5.0, 5.01, 1500.0).map(::cooldownSeconds))
        assertEquals(listOf("24 s", "8 min", "2 h", "1 h 05"), listOf(24, 480, 7200, 3900).map(::formatCooldown))
    }
}
