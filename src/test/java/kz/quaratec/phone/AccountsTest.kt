package kz.quaratec.phone

import android.content.DialogInterface
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class AccountsTest : AppTest() {
    @Test fun addFromFirstRunForm() {
        start()
        input("Сервер", "pbx.example")
        click("Сохранить")
        assertTrue(has("Укажите сервер и логин"))
        assertTrue(Accounts.list(app).isEmpty())

        input("Логин", "100")
        input("Пароль", "secret")
        click("Сохранить")
        val a = Accounts.active(app)!!
        assertEquals(SipConfig(server = "pbx.example", login = "100", password = "secret"), a.cfg)
        assertEquals("100", a.title)
        assertTrue(has("на связи"))
        assertEquals(CoreService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        start()
        assertTrue(has("Настройки"))
    }

    @Test fun provisioningLinkAddsOnlyWhenConfirmed() {
        start("quaratec-sip://add?server=pbx.example&port=5080&transport=tcp&login=101&password=s3cret&name=Ivan&label=Office")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Office", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Account(Accounts.activeId(app)!!, "Office", SipConfig("pbx.example", 5080, "tcp", "101", "s3cret", "Ivan", "")),
            Accounts.active(app))
        assertTrue(has("на связи"))

        start("quaratec-sip://add?server=pbx.example&login=102")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(1, Accounts.list(app).size)
    }

    @Test fun provisioningParseDefaultsAndRequiredFields() {
        assertEquals(Provisioned(SipConfig(server = "h", login = "7"), "7"), Provisioning.parse("quaratec-sip://add?server=h&login=7"))
        assertNull(Provisioning.parse("quaratec-sip://add?server=h"))
        assertNull(Provisioning.parse("quaratec-sip://add?login=7"))
    }

    @Test fun editKeepsIdAndReappliesTheActiveAccount() {
        val a = account()
        start()
        click("Настройки")
        click("✓ Офис")
        click("Изменить")
        ui.onNode(hasSetTextAction() and hasText("pbx.example")).performTextReplacement("pbx2.example")
        click("Сохранить")
        assertEquals(listOf(a.copy(cfg = a.cfg.copy(server = "pbx2.example"))), Accounts.list(app))
        assertTrue(SipEngine.diagnostics().contains("pbx2.example"))
    }

    @Test fun switchReRegistersWithThatAccount() {
        account()
        val b = account("200", "Склад")
        start()
        click("Настройки")
        click("Склад")
        click("Сделать активным")
        assertEquals("Активен номер: Склад", ShadowToast.getTextOfLatestToast())
        assertEquals(b.id, Accounts.activeId(app))
        assertTrue(SipEngine.diagnostics().contains("Логин: 200"))
    }

    @Test fun switchAndDeleteRefusedDuringCall() {
        val a = account()
        val b = account("200", "Склад")
        val activity = start()
        remote("101")
        SipEngine.call("101")
        idle()
        for (name in listOf("switchTo", "deleteAccount")) {
            MainActivity::class.java.getDeclaredMethod(name, String::class.java)
                .apply { isAccessible = true }.invoke(activity, b.id)
            assertEquals("Сначала завершите звонок", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(listOf(a.id, b.id), Accounts.list(app).map { it.id })
        assertEquals(a.id, Accounts.activeId(app))
    }

    @Test fun deleteDownToNone() {
        account()
        account("200", "Склад")
        start()
        click("Настройки")
        click("✓ Офис")
        click("Удалить")
        assertTrue(SipEngine.diagnostics().contains("Логин: 200"))
        click("✓ Склад")
        click("Удалить")
        assertTrue(Accounts.list(app).isEmpty())
        assertEquals(Reg.OFF, SipEngine.reg.value)
        assertEquals(CoreService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(has("Добро пожаловать"))
    }
}
