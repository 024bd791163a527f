/*
 * Checks the first launch without an account, a launch with one, and the two background hints,
 * each shown once.
 */
package kz.quaratec.phone

import android.Manifest
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test fun firstStartAsksPermissionsAndShowsTheForm() {
        val activity = start()
        assertTrue(has("Добро пожаловать"))
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Without an account the app must not start CoreService.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun startWithAccountShowsTabsAndStartsService() {
        account()
        start()
        assertTrue(has("Настройки"))
        assertEquals(CoreService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun hintsBatteryFirstThenOverlayEachOnce() {
        // Clearing the settings file makes both hints count as not yet shown.
        app.getSharedPreferences("quaratec_settings", 0).edit().clear().commit()
        account()
        val activity = start()
        assertTrue(has("Оставаться в фоне"))
        click("Позже")
        assertTrue(has("Кнопки во время звонка"))
        click("Разрешить")
        // Разрешить opens the system screen that grants drawing over other apps.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        // A second launch shows neither hint, whether it was postponed or accepted.
        start()
        assertFalse(has("Оставаться в фоне") || has("Кнопки во время звонка"))
    }
}
