/*
 * Runs CoreService beside MainActivity and checks the call notification's answer action, vibration
 * while ringing in silent mode, the overlay buttons during a call, and the settings diagnostics
 * and re-register action. Each test builds its services through service(), which records their
 * controllers and asserts a foreground notification. stopServices destroys them all after every
 * test.
 */
package kz.quaratec.phone

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Vibrator
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.Button
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

class CoreServiceTest : AppTest() {
    private val services = mutableListOf<ServiceController<CoreService>>()

    private fun service() {
        // startCommand(0, 1) passes no flags and start id 1, as a first start by the system would.
        val s = Robolectric.buildService(CoreService::class.java).create().startCommand(0, 1)
        services += s
        assertNotNull(shadowOf(s.get()).lastForegroundNotification)
    }

    /** A service left running would go on collecting SipEngine.call in the next test. */
    @After fun stopServices() = services.forEach { it.destroy() }

    /**
     * Null when no active notification has the call category, which is how the answered call is
     * shown to have cleared it.
     */
    private fun callNotification() = app.getSystemService(NotificationManager::class.java)!!
        .activeNotifications.map { it.notification }.firstOrNull { it.category == Notification.CATEGORY_CALL }

    @Test fun incomingNotificationAnswerAction() {
        account()
        val r = remote("101")
        start()
        service()
        ring(r)
        val answer = callNotification()!!.actions.single { it.title == "Ответить" }
        // The action's PendingIntent is replayed into the activity as a new intent, the way
        // tapping the action would deliver it.
        controller.newIntent(shadowOf(answer.actionIntent).savedIntent)
        idle()
        assertEquals(Phase.ACTIVE, SipEngine.call.value!!.phase)
        assertNull(callNotification())
    }

    @Test fun vibratesInSilentModeOnlyWithTheSettingOn() {
        account()
        val r = remote("101")
        start()
        service()
        app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        click("Настройки")
        click("Вибрация в беззвучном режиме")
        // One tap leaves the setting off, as asserted, and the second tap below turns it back on.
        assertFalse(Prefs.vibrateInSilent(app))
        ring(r)
        assertFalse(vibrator.isVibrating)
        clickDesc("Отклонить")

        click("Настройки")
        click("Вибрация в беззвучном режиме")
        assertTrue(Prefs.vibrateInSilent(app))
        ring(r)
        assertTrue(vibrator.isVibrating)
        clickDesc("Ответить")
        assertFalse(vibrator.isVibrating)
    }

    @Test fun overlayButtonsAnswerAndEnd() {
        // Set before service() so that the service starts with the overlay permission already
        // granted.
        ShadowSettings.setCanDrawOverlays(true)
        account()
        val r = remote("101")
        start()
        service()
        // Looks only at the direct children of each top-level window that is a ViewGroup, and
        // gives null once the button is gone.
        fun button(text: String) = WindowManagerGlobal.getInstance().windowViews.filterIsInstance<ViewGroup>()
            .flatMap { g -> (0 until g.childCount).map(g::getChildAt) }
            .filterIsInstance<Button>().firstOrNull { it.text == text }
        ring(r)
        button("Ответить")!!.performClick()
        idle()
        assertEquals(Phase.ACTIVE, SipEngine.call.value!!.phase)
        assertNull(button("Ответить"))
        button("Завершить")!!.performClick()
        idle()
        assertNull(SipEngine.call.value)
        assertNull(button("Завершить"))
    }

    @Test fun diagnosticsAndReRegister() {
        account()
        start()
        click("Настройки")
        assertTrue(has("Сервер: pbx.example:5060 (udp)"))
        assertTrue(has("Логин: 100"))
        val seen = mutableListOf<Reg>()
        val scope = MainScope()
        // Main.immediate starts collecting at once, so the first value seen is the registration
        // state before the click.
        scope.launch(kotlinx.coroutines.Dispatchers.Main.immediate) { SipEngine.reg.collect { seen += it } }
        idle()
        click("Перерегистрироваться")
        scope.cancel()
        // Re-registering passes through CONNECTING and back to OK.
        assertEquals(listOf(Reg.OK, Reg.CONNECTING, Reg.OK), seen)
    }
}
