package kz.quaratec.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Действия с номерами из настроек. */
class AccountActions(
    val onSelect: (String) -> Unit,
    val onDelete: (String) -> Unit,
    val onAdd: () -> Unit,
    val onEdit: (String) -> Unit,
)

@Composable
fun ListIcon(selected: Boolean) =
    Icon(if (selected) Icons.Filled.List else Icons.Outlined.List, contentDescription = null)

@Composable
fun SettingsIcon(selected: Boolean) =
    Icon(if (selected) Icons.Filled.Settings else Icons.Outlined.Settings, contentDescription = null)

/** Белая верхняя панель в стиле TopBar: заголовок, имя пользователя, кнопки справа. */
@Composable
fun WhiteBar(title: String, userName: String, actions: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column {
            Text(title, color = BrandNavy, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            if (userName.isNotBlank()) Text(userName, color = BrandGray, fontSize = 13.sp, maxLines = 1)
        }
        Row(verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** Форма номера: новый (cfg == null) или правка; isFirst — приветствие при первом запуске, без отмены. */
@Composable
fun AccountFormScreen(
    cfg: Account?,
    isFirst: Boolean,
    onSave: (SipConfig, String) -> Unit,
    onCancel: () -> Unit = {},
) {
    val c = cfg?.cfg
    var label by remember { mutableStateOf(cfg?.title ?: "") }
    var server by remember { mutableStateOf(c?.server ?: "") }
    var port by remember { mutableStateOf((c?.port ?: 5060).toString()) }
    var transport by remember { mutableStateOf(c?.transport ?: "udp") }
    var login by remember { mutableStateOf(c?.login ?: "") }
    var password by remember { mutableStateOf(c?.password ?: "") }
    var displayName by remember { mutableStateOf(c?.displayName ?: "") }
    var proxy by remember { mutableStateOf(c?.proxy ?: "") }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            when { isFirst -> "Добро пожаловать"; cfg == null -> "Новый номер"; else -> "Изменить номер" },
            color = BrandNavy, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        )
        if (isFirst) Text("Добавьте SIP-номер, чтобы звонить", color = BrandGray)

        @Composable
        fun field(value: String, name: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) =
            OutlinedTextField(
                value, onChange, Modifier.fillMaxWidth(), label = { Text(name) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = type),
                visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation()
                else androidx.compose.ui.text.input.VisualTransformation.None,
            )

        field(label, "Название") { label = it }
        field(server, "Сервер") { server = it }
        field(port, "Порт", KeyboardType.Number) { port = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("udp", "tcp", "tls").forEach { t ->
                FilterChip(selected = transport == t, onClick = { transport = t }, label = { Text(t.uppercase()) })
            }
        }
        field(login, "Логин") { login = it }
        field(password, "Пароль", KeyboardType.Password) { password = it }
        field(displayName, "Отображаемое имя") { displayName = it }
        field(proxy, "Прокси (необязательно)") { proxy = it }
        error?.let { Text(it, color = Red) }

        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!isFirst) TextButton(onClick = onCancel) { Text("Отмена") }
            Button(onClick = {
                if (server.isBlank() || login.isBlank()) {
                    error = "Укажите сервер и логин"
                } else {
                    val sc = SipConfig(
                        server.trim(), port.trim().toIntOrNull() ?: 5060, transport, login.trim(),
                        password, displayName.trim(), proxy.trim(),
                    )
                    onSave(sc, label.trim().ifEmpty { sc.login })
                }
            }) { Text("Сохранить") }
        }
    }
}

/** Настройки: номера, вибрация, диагностика. */
@Composable
fun SettingsScreen(accounts: List<Account>, activeId: String?, actions: AccountActions) {
    val context = LocalContext.current
    val reg by SipEngine.reg.collectAsState()
    var menuFor by remember { mutableStateOf<Account?>(null) }
    var vibrate by remember { mutableStateOf(Prefs.vibrateInSilent(context)) }
    val active = accounts.firstOrNull { it.id == activeId } ?: accounts.firstOrNull()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SectionTitle("Номера")
        accounts.forEach { a ->
            SettingsRow(
                (if (a == active) "✓ " else "") + a.title,
                "${a.cfg.login}@${a.cfg.server}" + if (a == active) " · активен" else "",
            ) { menuFor = a }
        }
        SettingsRow("Добавить номер", onClick = actions.onAdd)

        SectionTitle("Звонки")
        SettingsRow("Вибрация в беззвучном режиме", if (vibrate) "Вкл" else "Выкл") {
            vibrate = !vibrate
            Prefs.setVibrateInSilent(context, vibrate)
        }

        SectionTitle("Диагностика")
        SettingsRow("Состояние", remember(reg, accounts) { SipEngine.diagnostics().trim() })
        SettingsRow("Перерегистрироваться", "Повторить регистрацию на сервере") { SipEngine.refreshRegisters() }
    }

    menuFor?.let { a ->
        AlertDialog(
            onDismissRequest = { menuFor = null },
            title = { Text(a.title) },
            text = {
                Column {
                    TextButton(onClick = { menuFor = null; actions.onSelect(a.id) }) { Text("Сделать активным") }
                    TextButton(onClick = { menuFor = null; actions.onEdit(a.id) }) { Text("Изменить") }
                    TextButton(onClick = { menuFor = null; actions.onDelete(a.id) }) { Text("Удалить", color = Red) }
                }
            },
            confirmButton = { TextButton(onClick = { menuFor = null }) { Text("Закрыть") } },
        )
    }
}
