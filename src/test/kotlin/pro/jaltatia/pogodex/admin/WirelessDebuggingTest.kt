/*
 * Drives MainActivity's NativeBridge wireless-debugging calls under Robolectric and checks the
 * toast, the settings screen it starts and the state it reports. Each test builds a fresh
 * activity, calls the bridge, then runs the main looper for 200 ms so posted work finishes before
 * asserting. The developer-options flag and the WRITE_SECURE_SETTINGS permission decide which
 * branch the bridge takes: a hint plus device info, the developer settings screen, or a direct
 * write of the setting.
 */
package pro.jaltatia.pogodex.admin

import android.Manifest
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pro.jaltatia.pogodex.bridge
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.idleUntil
import pro.jaltatia.pogodex.web.MainActivity

@RunWith(RobolectricTestRunner::class)
class WirelessDebuggingTest {
    /**
     * freshApp clears the app's singleton instances, so files from a previous test don't change
     * what these calls see.
     */
    private val app = freshApp()

    @Test
    fun withDeveloperOptionsOffItSaysSoAndOpensDeviceInfo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.bridge().enableWirelessDebugging()
        // The condition never holds, so this just runs the main looper for the full 200 ms.
        idleUntil(200) { false }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Activez d'abord les Options pour les développeurs"))
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(activity.bridge().wirelessDebuggingEnabled())
    }

    @Test
    fun itWritesTheSettingWhenAllowedElseOpensDeveloperOptions() {
        // With developer options on, the bridge gets past the first branch, but without the
        // permission it can only open the developer settings screen.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge()
        assertFalse(bridge.canEnableWirelessDebuggingDirectly())
        bridge.enableWirelessDebugging()
        idleUntil(200) { false }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, opened.action)
        // The fragment args key names the entry that the developer settings screen is asked to
        // show.
        assertEquals("toggle_adb_wireless", opened.getStringExtra(":settings:fragment_args_key"))

        // The same bridge is reused after the grant, so its choice of branch must be made at call
        // time and not when the bridge was built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        bridge.enableWirelessDebugging()
        idleUntil(200) { false }
        assertTrue(bridge.wirelessDebuggingEnabled())
        assertEquals("Débogage sans fil activé", ShadowToast.getTextOfLatestToast())
    }
}
