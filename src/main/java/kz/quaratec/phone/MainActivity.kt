/*
 * Hosts a SIP phone UI and keeps the account list and active account id as Compose state, re-read
 * from Accounts after every change. Incoming intents are handled at launch and on re-delivery: an
 * answer extra, sip and tel links, and quaratec-sip provisioning links. Root decides which single
 * screen to show, and MainTabs hosts the call-history and settings tabs plus the dialer. Each
 * account change also pushes the active config to SipEngine and starts or stops CoreService, then
 * calls reload so the UI matches what is stored.
 */
package kz.quaratec.phone

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    /**
     * Both values are Compose state read inside setContent, so each reload that replaces them
     * recomposes Root; only reload writes them.
     */
    private val accounts = mutableStateOf<List<Account>>(emptyList())
    private val activeId = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list must be loaded before the next line checks it, or the service would never start
        // at launch.
        reload()
        // With no saved account there is nothing to register, so the service is started only once
        // an account exists.
        if (accounts.value.isNotEmpty()) CoreService.start(this)
        // A recreated activity (rotation) does not handle the link again.
        if (savedInstanceState == null) handleIntent(intent)

        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = BrandBlue)) {
                Root(
                    accounts = accounts.value,
                    activeId = activeId.value,
                    onSave = ::saveAccount,
                    onSelect = ::switchTo,
                    onDelete = ::deleteAccount
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the activity's current intent the new one, so later reads of intent do
        // not return the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun reload() {
        accounts.value = Accounts.list(this)
        activeId.value = Accounts.active(this)?.id
    }

    /**
     * An intent can carry both the answer extra and a link, and both are acted on in this order.
     */
    private fun handleIntent(i: Intent?) {
        if (i == null) return
        if (i.getBooleanExtra("answer", false)) {
            // Removing the extra means a later pass over this same Intent object does not answer a
            // second time.
            SipEngine.answer()
            i.removeExtra("answer")
        }
        // Intents without a data URI stop here, after any answer handling.
        val data = i.data ?: return
        // With no active account a sip or tel link is dropped without any dialog. Worked example
        // of the number extraction: sip:101@host;transport=udp has the scheme-specific part
        // 101@host;transport=udp, which becomes 101, while tel:555 stays 555.
        when (data.scheme) {
            "sip", "tel" -> {
                // Keep only the user part: drop the host and any URI parameters
                val num = data.schemeSpecificPart.substringBefore('@').substringBefore(';')
                // A link from another app calls only once the user confirms.
                if (Accounts.active(this) != null) android.app.AlertDialog.Builder(this)
                    .setTitle("Позвонить?")
                    .setMessage(num)
                    .setPositiveButton("Позвонить") { _, _ -> SipEngine.call(num) }
                    .setNegativeButton("Отмена", null)
                    .show()
            }
            "quaratec-sip" -> {
                // When parse returns null the link is ignored; otherwise nothing is stored until
                // the user confirms.
                Provisioning.parse(data.toString())?.let { confirmProvisioning(it.cfg, it.label) }
            }
        }
    }

    /**
     * Confirming saves the account as new (editId null), so saveAccount also makes it the active
     * account.
     */
    private fun confirmProvisioning(cfg: SipConfig, label: String) {
        android.app.AlertDialog.Builder(this)
            .setTitle("Добавить номер?")
            .setMessage(label)
            .setPositiveButton("Добавить") { _, _ -> saveAccount(cfg, label, null) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * A null editId creates an account, which then becomes active; an edit keeps whichever account
     * is already active. SipEngine is reconfigured and the service started only when the saved
     * account is the active one, so editing an inactive account leaves the live registration
     * untouched.
     */
    private fun saveAccount(cfg: SipConfig, label: String, editId: String?) {
        val acc = Accounts.upsert(this, cfg, label, editId)
        if (editId == null) Accounts.setActive(this, acc.id)
        if (Accounts.active(this)?.id == acc.id) {
            SipEngine.applyConfig(acc.cfg)
            CoreService.start(this)
        }
        reload()
    }

    /**
     * Switching during a call is refused so the engine's config never changes under a live call.
     * An unknown id returns without changing anything.
     */
    private fun switchTo(id: String) {
        if (SipEngine.call.value != null) {
            Toast.makeText(this, "Сначала завершите звонок", Toast.LENGTH_SHORT).show()
            return
        }
        val acc = Accounts.list(this).find { it.id == id } ?: return
        // The active id is stored before the engine is reconfigured, so reload and the toast
        // reflect the new choice.
        Accounts.setActive(this, id)
        SipEngine.applyConfig(acc.cfg)
        reload()
        Toast.makeText(this, "Активен номер: ${acc.title}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Like switching, deletion is refused during a call.
     */
    private fun deleteAccount(id: String) {
        if (SipEngine.call.value != null) {
            Toast.makeText(this, "Сначала завершите звонок", Toast.LENGTH_SHORT).show()
            return
        }
        // This is read before remove, because afterwards the deleted id can no longer be compared
        // with the active one.
        val wasActive = Accounts.activeId(this) == id
        Accounts.remove(this, id)
        val newActive = Accounts.active(this)
        // When Accounts reports no active account after the removal, the engine unregisters and
        // the service stops. If another account is active, the engine is reconfigured only when
        // the deleted account was the active one.
        if (newActive == null) {
            SipEngine.unregister()
            stopService(Intent(this, CoreService::class.java))
        } else if (wasActive) {
            SipEngine.applyConfig(newActive.cfg)
        }
        reload()
    }
}

/**
 * Root owns the form and hint flags and receives the account data and callbacks from the activity.
 * Its when block shows exactly one screen, and the hint dialogs draw over whatever that screen is.
 */
@Composable
private fun Root(
    accounts: List<Account>,
    activeId: String?,
    onSave: (SipConfig, String, String?) -> Unit,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Used for the hint prefs, the permission and battery checks, and for launching the system
    // settings screens.
    val context = LocalContext.current
    // Results are ignored: the request runs once when Root enters composition, and a denial only
    // leaves the matching feature without its permission.
    val requestPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    LaunchedEffect(Unit) {
        val needed = mutableListOf(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older devices grant it
        // implicitly.
        if (Build.VERSION.SDK_INT >= 33) needed.add(Manifest.permission.POST_NOTIFICATIONS)
        requestPermissions.launch(needed.toTypedArray())
    }

    // Any non-null value from SipEngine.call replaces every other screen except the first-run
    // form.
    val call by SipEngine.call.collectAsState()
    // These remember-backed flags survive recomposition but not the activity being recreated.
    var showAddForm by remember { mutableStateOf(false) }
    var editingId by remember { mutableStateOf<String?>(null) }
    var showBatteryHint by remember { mutableStateOf(false) }
    var showOverlayHint by remember { mutableStateOf(false) }

    // At most one hint is raised here; the battery hint takes precedence.
    LaunchedEffect(accounts.isEmpty()) {
        // Keyed on accounts.isEmpty(), so the check runs at start and again when the first account
        // is saved; no hint appears while no account exists.
        val powerManager = context.getSystemService(PowerManager::class.java)!!
        if (accounts.isNotEmpty() && !Prefs.batteryHintShown(context) &&
            !powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            // Only the flag is raised here; the pref is written when the dialog is closed.
            showBatteryHint = true
        } else if (accounts.isNotEmpty() && !Prefs.overlayHintShown(context) &&
            !Settings.canDrawOverlays(context)) {
            showOverlayHint = true
        }
    }

    // A null editingId matches no account, so the edit branch below is skipped.
    val editingAccount = accounts.firstOrNull { it.id == editingId }
    when {
        // Branch order matters: with no accounts only the first-run form shows, and an active call
        // hides the add and edit forms without clearing their flags, so they return when the call
        // ends.
        accounts.isEmpty() -> AccountFormScreen(cfg = null, isFirst = true, onSave = { c, l -> onSave(c, l, null) })
        // call is a delegated property, so it cannot be smart-cast; the null check in the branch
        // condition is what makes the assertion hold.
        call != null -> CallScreen(call!!)
        // The add form is shown only when there are accounts and no call, so showAddForm alone
        // selects it here.
        showAddForm -> {
            // The handler is registered only while this branch is composed, so Back closes the
            // form instead of leaving the activity.
            BackHandler { showAddForm = false }
            AccountFormScreen(cfg = null, isFirst = false,
                onSave = { c, l -> onSave(c, l, null); showAddForm = false },
                onCancel = { showAddForm = false })
        }
        // If the edited account is deleted, editingAccount becomes null and the tabs show again.
        editingAccount != null -> {
            // Back clears editingId, which drops editingAccount to null and returns to the tabs.
            BackHandler { editingId = null }
            AccountFormScreen(
                cfg = editingAccount, isFirst = false,
                onSave = { c, l -> onSave(c, l, editingAccount.id); editingId = null },
                onCancel = { editingId = null },
            )
        }
        else -> MainTabs(
            accounts, activeId,
            actions = AccountActions(
                onSelect, onDelete,
                { showAddForm = true }, { editingId = it },
            ),
        )
    }

    // Closing the battery hint with "Later" or outside the dialog raises the overlay hint next.
    // The effect above raises only one hint. "Allow" opens system settings and leaves the overlay
    // hint for a later check.
    if (showBatteryHint) AlertDialog(
        onDismissRequest = {
            showBatteryHint = false
            Prefs.setBatteryHintShown(context)
            showOverlayHint = !Prefs.overlayHintShown(context) && !Settings.canDrawOverlays(context)
        },
        title = { Text("Оставаться в фоне") },
        text = {
            Text("Чтобы получать звонки на пустой экране без лагов телефона, разрешите приложению " +
                "работать в фоне — в диалоге ниже нажмите «Разрешить». Будет чуть 🔋 расход батареи.")
        },
        confirmButton = {
            TextButton(onClick = {
                showBatteryHint = false
                Prefs.setBatteryHintShown(context)
                context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + context.packageName)))
            }) { Text("Разрешить") }
        },
        dismissButton = {
            TextButton(onClick = {
                showBatteryHint = false
                Prefs.setBatteryHintShown(context)
                showOverlayHint = !Prefs.overlayHintShown(context) && !Settings.canDrawOverlays(context)
            }) { Text("Позже") }
        },
    )

    // Every way out marks the hint as shown, so it never reappears, even if the permission stays
    // off.
    if (showOverlayHint) AlertDialog(
        onDismissRequest = {
            showOverlayHint = false
            Prefs.setOverlayHintShown(context)
        },
        title = { Text("Кнопки во время звонка") },
        text = {
            Text("Чтобы принимать и завершать звонки из любого приложения, разрешите кнопкам " +
                "звонка отображаться поверх других окон — в настройках ниже включите B2B PRO Phone.")
        },
        confirmButton = {
            TextButton(onClick = {
                showOverlayHint = false
                Prefs.setOverlayHintShown(context)
                context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.packageName)))
            }) { Text("Разрешить") }
        },
        dismissButton = {
            TextButton(onClick = {
                showOverlayHint = false
                Prefs.setOverlayHintShown(context)
            }) { Text("Позже") }
        },
    )
}

/**
 * MainTabs shows either the full-screen dialer or a scaffold with a top bar, two bottom tabs and,
 * on the calls tab, a button that opens the dialer. Account actions pass straight through to
 * SettingsScreen.
 */
@Composable
private fun MainTabs(
    accounts: List<Account>,
    activeId: String?,
    actions: AccountActions,
) {
    // 0 is calls and 1 is settings. This state and dialerOpen reset whenever MainTabs leaves
    // composition, for example during a call.
    var tab by remember { mutableStateOf(0) }
    // Only the calls-tab button sets this to true; Back or the dialer's own back action clears it.
    var dialerOpen by remember { mutableStateOf(false) }
    // A stale activeId falls back to the first account; accounts is never empty here because Root
    // handles that case first.
    val activeAccount = accounts.firstOrNull { it.id == activeId } ?: accounts.first()

    // The dialer replaces the whole scaffold, and the early return skips the bars and FAB.
    if (dialerOpen) {
        BackHandler { dialerOpen = false }
        DialerScreen(onBack = { dialerOpen = false })
        return
    }

    // The account subtitle appears only when there is more than one account to tell apart.
    Scaffold(
        topBar = {
            TopBar(
                subtitle = if (accounts.size > 1) activeAccount.title else null,
                title = if (tab == 0) "Звонки" else "Настройки",
            )
        },
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                // One colour set is built and shared by both items so the two tabs look the same.
                val colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color.Black,
                    selectedTextColor = Color.Black,
                    indicatorColor = Color(0xFFDCE8FF),
                    unselectedIconColor = BrandGray,
                    unselectedTextColor = BrandGray,
                )
                // Selection is derived from tab, so tapping an item only has to update tab.
                NavigationBarItem(
                    selected = tab == 0, onClick = { tab = 0 },
                    icon = { ListIcon(tab == 0) },
                    label = { Text("Звонки", letterSpacing = 0.5.sp) },
                    colors = colors,
                )
                NavigationBarItem(
                    selected = tab == 1, onClick = { tab = 1 },
                    icon = { SettingsIcon(tab == 1) },
                    label = { Text("Настройки", letterSpacing = 0.5.sp) },
                    colors = colors,
                )
            }
        },
        floatingActionButton = {
            if (tab == 0) {
                // The button is built only on the calls tab, so the settings tab has no way into
                // the dialer.
                FloatingActionButton(
                    onClick = { dialerOpen = true },
                    shape = RoundedCornerShape(16.dp),
                    containerColor = BrandBlue,
                    contentColor = Color.White,
                ) { Text("+", fontSize = 26.sp, fontWeight = FontWeight.Light) }
            }
        },
        containerColor = Color.White,
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // History is filtered by the active account's login, so switching accounts switches
            // the list.
            if (tab == 0) HistoryScreen(activeAccount.cfg.login)
            else SettingsScreen(accounts, activeId, actions)
        }
    }
}
