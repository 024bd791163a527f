package kz.quaratec.phone

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {

    private val accounts = mutableStateOf<List<Account>>(emptyList())
    private val activeId = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reload()
        if (accounts.value.isNotEmpty()) CoreService.start(this)
        handleIntent(intent)

        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = brandBlue)) {
                Root(
                    accounts = accounts.value,
                    activeId = activeId.value,
                    onSave = ::saveAccount,
                    onSwitch = ::switchTo,
                    onDelete = ::deleteAccount
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun reload() {
        accounts.value = Accounts.list(this)
        activeId.value = Accounts.active(this)?.id
    }

    private fun handleIntent(i: Intent?) {
        if (i == null) return
        if (i.getBooleanExtra("answer", false)) {
            SipEngine.answer()
            i.removeExtra("answer")
        }
        val data = i.data ?: return
        when (data.scheme) {
            "sip", "tel" -> {
                // Keep only the user part: drop the host and any URI parameters
                val num = data.schemeSpecificPart.substringBefore('@').substringBefore(';')
                if (Accounts.active(this) != null) SipEngine.call(num)
            }
            "quaratec-sip" -> {
                val uri = data.toString()
                Provisioning.parse(uri)?.let { confirmProvisioning(it.cfg, it.label) }
            }
        }
    }

    private fun confirmProvisioning(cfg: SipConfig, label: String) {
        AlertDialog.Builder(this)
            .setTitle("Добавить номер?")
            .setMessage(label)
            .setPositiveButton("Добавить") { _, _ -> saveAccount(cfg, label, null) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun saveAccount(cfg: SipConfig, label: String, editId: String?) {
        val acc = Accounts.upsert(this, cfg, label, editId)
        if (editId == null) Accounts.setActive(this, acc.id)
        if (Accounts.active(this)?.id == acc.id) {
            SipEngine.applyConfig(acc.cfg)
            CoreService.start(this)
        }
        reload()
    }

    private fun switchTo(id: String) {
        if (SipEngine.call.value != null) {
            Toast.makeText(this, "Сначала завершите звонок", Toast.LENGTH_SHORT).show()
            return
        }
        val acc = Accounts.list(this).find { it.id == id } ?: return
        Accounts.setActive(this, id)
        SipEngine.applyConfig(acc.cfg)
        reload()
        Toast.makeText(this, "Активен номер: ${acc.title}", Toast.LENGTH_SHORT).show()
    }

    private fun deleteAccount(id: String) {
        if (SipEngine.call.value != null) {
            Toast.makeText(this, "Сначала завершите звонок", Toast.LENGTH_SHORT).show()
            return
        }
        val wasActive = Accounts.activeId(this) == id
        Accounts.remove(this, id)
        val newActive = Accounts.active(this)
        if (newActive == null) {
            SipEngine.unregister()
            stopService(Intent(this, CoreService::class.java))
        } else if (wasActive) {
            SipEngine.applyConfig(newActive.cfg)
        }
        reload()
    }
}
