/*
 * Runs the phone UI and SipEngine end to end against Remote parties on the loopback network of the
 * org.linphone.core classes. It checks registration status, the dialer, call links, incoming and
 * in-call controls, transfer and call history. Each test sets up accounts and remotes first, then
 * starts the activity and acts through Compose nodes found by text or content description. Core
 * events are posted to the main Looper, so idle() follows each action whose outcome is checked,
 * and assertions read both SipEngine.call and what the Remote recorded.
 */
package kz.quaratec.phone

import android.content.DialogInterface
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.linphone.core.Call
import org.linphone.core.TransportType
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Robolectric

class CallsTest : AppTest() {
    @Test fun topBarFollowsRegistration() {
        account()
        // Its password is empty, and the loopback Core fails any registration without a non-empty
        // password for the identity's user, so applying this account's config must show «нет
        // регистрации».
        val bad = account("200", "Склад", password = "")
        start()
        assertTrue(has("на связи"))
        assertTrue(has("Офис"))
        SipEngine.applyConfig(bad.cfg)
        idle()
        assertTrue(has("нет регистрации"))
        SipEngine.unregister()
        idle()
        assertTrue(has("выключен"))
    }

    @Test fun dialerEditsAndPlacesTheCall() {
        account()
        val r = remote("101")
        val activity = start()
        click("+")
        // With nothing typed, the call button places no call.
        clickDesc("Вызов")
        assertNull(SipEngine.call.value)
        listOf("1", "0", "0").forEach(::click)
        // Erasing turns 100 into 10, so the next 1 gives 101.
        clickDesc("Стереть")
        click("1")
        assertTrue(has("101"))
        ui.onNodeWithContentDescription("Стереть").performTouchInput { longClick() }
        ui.onAllNodesWithText("0")[0].performTouchInput { longClick() }
        idle()
        assertTrue(has("+"))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(has("Набрать номер"))

        click("+")
        listOf("1", "0", "1").forEach(::click)
        clickDesc("Вызов")
        assertTrue(has("Вызов…"))
        // Nobody answers at the remote, so its call stays in IncomingReceived.
        assertEquals(Call.State.IncomingReceived, r.call!!.state)
    }

    @Test fun linkCallsTheUserPartOnceConfirmedWithAnAccount() {
        val r = remote("101")
        start("tel:101")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        account()
        // Only the link's user part is dialled: other.host and transport=tcp are dropped, so 101
        // is reached at the account's own server, where the default Remote listens.
        start("sip:101@other.host;transport=tcp")
        // Nothing is dialled until the dialog's positive button is pressed.
        assertNull(SipEngine.call.value)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("101", SipEngine.call.value!!.number)
        assertEquals(Call.State.IncomingReceived, r.call!!.state)
        // a rotation neither calls again nor asks again
        controller.recreate()
        idle()
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun callAndTransferUseTheAccountsPortAndTransport() {
        account(port = 5080, transport = "tcp")
        val r = remote("101", "pbx.example:5080", TransportType.Tcp)
        val target = remote("102", "pbx.example:5080", TransportType.Tcp)
        SipEngine.call("101")
        idle()
        r.call!!.accept()
        idle()
        SipEngine.transfer("102")
        idle()
        assertEquals(Call.State.IncomingReceived, target.call!!.state)
    }

    @Test fun incomingAnswerAndDecline() {
        account()
        val r = remote("101")
        start()
        ring(r)
        assertTrue(has("Входящий звонок"))
        clickDesc("Ответить")
        // «00:0» matches the call timer during its first ten seconds, 00:00 to 00:09.
        assertTrue(has("00:0"))
        assertEquals(Call.State.StreamsRunning, r.call!!.state)
        clickDesc("Завершить")
        assertNull(SipEngine.call.value)

        ring(r)
        clickDesc("Отклонить")
        assertNull(SipEngine.call.value)
        // Declining ends the call on both sides with End and then Released, so Released is the
        // remote's last recorded state.
        assertEquals(Call.State.Released, r.states.last())
    }

    @Test fun inCallControls() {
        account()
        val r = remote("101")
        val target = remote("102")
        start()
        SipEngine.call("101")
        idle()
        r.call!!.accept()
        idle()
        clickDesc("Микрофон")
        clickDesc("Динамик")
        assertTrue(SipEngine.call.value!!.muted && SipEngine.call.value!!.speaker)
        clickDesc("Пауза")
        assertTrue(has("На удержании · 00:0"))
        // Holding fires Paused locally and PausedByRemote at the peer.
        assertEquals(Call.State.PausedByRemote, r.call!!.state)
        clickDesc("Пауза")
        assertFalse(has("На удержании"))
        clickDesc("Клавиатура")
        click("5")
        click("#")
        // Digits pressed on the in-call keypad reach the remote as DTMF, in order.
        assertEquals("5#", r.dtmf.toString())

        clickDesc("Перевод")
        input("Номер", "102")
        // the transfer button has neither text nor a description
        ui.onNode(SemanticsMatcher("unlabelled button") { n ->
            SemanticsActions.OnClick in n.config && listOf(SemanticsProperties.ContentDescription,
                SemanticsProperties.Text, SemanticsProperties.EditableText).none { it in n.config }
        }).performClick()
        idle()
        // A blind transfer ends this call while the remote calls 102, which is left ringing.
        assertNull(SipEngine.call.value)
        assertEquals(Call.State.IncomingReceived, target.call!!.state)
    }

    @Test fun historyOfTheActiveLoginNewestFirst() {
        account()
        account("200", "Склад")
        val r = remote("101")
        start()
        assertTrue(has("Звонков пока нет"))
        SipEngine.call("101")
        idle()
        r.call!!.accept()
        idle()
        clickDesc("Завершить")
        ring(r)
        // The remote gives up before anyone answers, so its outgoing call is logged as Aborted and
        // ours as Missed, which the «Пропущен» marker below relies on.
        r.call!!.terminate()
        idle()
        val rows = ui.onAllNodesWithText(" · Сегодня", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text][0].text.substringBefore(" ·") }
        // Rows come newest first: the missed incoming call, then the earlier outgoing one.
        assertEquals(listOf("Входящий", "Исходящий"), rows)
        ui.onNodeWithContentDescription("Пропущен").assertExists()

        clickDesc("Позвонить обратно")
        assertEquals("101", SipEngine.call.value!!.number)
        clickDesc("Завершить")
        click("Настройки")
        click("Склад")
        click("Сделать активным")
        ui.onAllNodesWithText("Звонки").onLast().performClick()
        idle()
        // History follows the active login, and Склад has made no calls.
        assertTrue(has("Звонков пока нет"))
    }

    @Test fun historyItemContentScreen() {
        account()
        val r = remote("101")
        SipEngine.call("101")
        idle()
        r.call!!.terminate()
        idle()
        var keypad = false
        // A bare ComponentActivity hosts HistoryScreen alone, so only the callbacks given here
        // run, while tapping a row still dials through SipEngine.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { HistoryScreen(userName = "Иван", onKeypad = { keypad = true }, onDial = {}) }
        idle()
        assertTrue(has("Сегодня"))
        clickDesc("Набор номера")
        assertTrue(keypad)
        click("101")
        assertEquals("101", SipEngine.call.value!!.number)
    }
}
