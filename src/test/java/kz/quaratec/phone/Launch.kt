/*
 * Turns the space-separated url property into a sequence of activity intents. A Remote is
 * registered for every tel: or sip: link before it is delivered, and any dialog still open is
 * confirmed between links. Afterwards each service the app requested is started, every window is
 * drawn into one bitmap, and the semantic texts of all Compose roots are printed, plus any open
 * AlertDialog. settle() runs between steps so that posted Core events and recompositions finish
 * first.
 */
package kz.quaratec.phone

import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.TransportType
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric, its host here (see README): PhoneApp, then MainActivity with each
 * link of -Durl (space-separated) as the intent's data in turn. An «Добавить номер?» or «Позвонить?» dialog
 * followed by another link is confirmed as a person would; a tel:/sip: link is answered by a remote party
 * (a second stand-in Core) that rings. Writes target/screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    /**
     * An empty rule: Robolectric builds the activity here, and the rule serves only to wait for
     * idle and to read semantics.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Blank pieces from repeated spaces are dropped; with no url the activity starts without
        // data.
        val urls = System.getProperty("url").orEmpty().split(' ').filter { it.isNotBlank() }
        fun intent(url: String?) = Intent(app, MainActivity::class.java).apply {
            if (url != null) { action = Intent.ACTION_VIEW; data = Uri.parse(url) }
        }
        fun remoteFor(url: String) {
            val cfg = Accounts.active(app)?.cfg ?: return
            // The account's transport is matched by enum name ignoring case, so tcp gives Tcp and
            // an unknown value falls back to Udp.
            val transport = TransportType.entries.firstOrNull { it.name.equals(cfg.transport, true) } ?: TransportType.Udp
            if (url.startsWith("tel:") || url.startsWith("sip:"))
                Remote(app, Uri.parse(url).schemeSpecificPart.substringBefore('@').substringBefore(';'), "${cfg.server}:${cfg.port}", transport)
        }
        urls.firstOrNull()?.let(::remoteFor)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent(urls.firstOrNull())).setup()
        for (url in urls.drop(1)) {
            settle()
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
                ?.getButton(android.content.DialogInterface.BUTTON_POSITIVE)?.performClick()
            settle()
            remoteFor(url)
            controller.newIntent(intent(url))
        }
        settle()
        // Services the app asked for run as Android would run them
        while (true) {
            val s = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(s.component!!.className) as Class<Service>, s).create().startCommand(0, 1)
        }
        settle()

        // Every window: the activity, then its dialogs centred over a dimmed screen
        val views = android.view.WindowManagerGlobal.getInstance().windowViews
        val root = views.first()
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        for (v in views) {
            // Each later window first dims everything drawn so far.
            if (v !== root) canvas.drawColor(0x66000000)
            canvas.save()
            // A window narrower than the root is centred: one 600 pixels wide on a 720-pixel root
            // is shifted 60 pixels right.
            canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screen ----")
        // Collects depth first: the node's Text entries, then its EditableText if there is one,
        // then its children's texts.
        fun texts(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
                n.children.flatMap(::texts))
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).forEach(::println)
        // AlertDialogs are not Compose, so their title and message are printed from the
        // Robolectric shadow.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            val d = shadowOf(it)
            println("[dialog] ${d.title} / ${d.message}")
        }
        println("---- target/screen.png ----")
    }

    private fun settle() {
        // Advances the main Looper 20 times by 100 ms, two seconds in all, so that delayed posts
        // run too, and then waits for Compose.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        compose.waitForIdle()
    }
}
