package kz.quaratec.phone

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.linphone.core.Factory
import org.linphone.core.TransportType
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The app as PhoneApp and MainActivity join it, with remote parties on the stand-in network. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
abstract class AppTest {
    @get:Rule val ui = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var controller: ActivityController<MainActivity>
    private val remotes = mutableListOf<Remote>()

    @Before fun hintsSeen() {
        Prefs.setBatteryHintShown(app)
        Prefs.setOverlayHintShown(app)
    }

    /** An account saved by an earlier run; the first one is active and applied as PhoneApp does at start. */
    fun account(login: String = "100", title: String = "Офис", password: String = "secret", port: Int = 5060, transport: String = "udp"): Account {
        val cfg = SipConfig(server = "pbx.example", port = port, transport = transport, login = login, password = password)
        val a = Accounts.upsert(app, cfg, title, null)
        if (Accounts.activeId(app) == null) Accounts.setActive(app, a.id)
        SipEngine.applyConfig(Accounts.active(app)!!.cfg)
        return a
    }

    fun remote(login: String, server: String = "pbx.example", transport: TransportType = TransportType.Udp) =
        Remote(app, login, server, transport).also { remotes += it }

    fun ring(r: Remote, to: String = "100") {
        r.core.inviteAddress(Factory.instance().createAddress("sip:$to@pbx.example")!!)
        idle()
    }

    fun start(url: String? = null): MainActivity {
        val i = Intent(app, MainActivity::class.java)
        if (url != null) i.setAction(Intent.ACTION_VIEW).data = Uri.parse(url)
        if (::controller.isInitialized) controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, i).setup()
        idle()
        return controller.get()
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // Compose's global snapshot watcher runs on the first test's looper only
        Snapshot.sendApplyNotifications()
        ui.waitForIdle()
    }

    fun has(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) {
        ui.onAllNodesWithText(text)[0].performClick()
        idle()
    }

    fun clickDesc(desc: String) {
        ui.onAllNodesWithContentDescription(desc)[0].performClick()
        idle()
    }

    fun input(label: String, text: String) = ui.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /** SipEngine lives as long as the process: give the next test a new engine and network. */
    @After fun reset() {
        SipEngine.unregister()
        remotes.forEach { it.core.clearAccounts() }
        fun field(name: String) = SipEngine::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("core").set(SipEngine, null)
        field("config").set(SipEngine, null)
        @Suppress("UNCHECKED_CAST")
        (field("_call").get(SipEngine) as MutableStateFlow<CallUi?>).value = null
        @Suppress("UNCHECKED_CAST")
        (field("_history").get(SipEngine) as MutableStateFlow<List<HistoryItem>>).value = emptyList()
    }
}
