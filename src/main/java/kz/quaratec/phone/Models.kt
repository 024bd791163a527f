package kz.quaratec.phone

/** Настройки SIP-аккаунта. */
data class SipConfig(
    val server: String,
    val port: Int = 5060,
    val transport: String = "udp", // "udp" | "tcp" | "tls"
    val login: String,
    val password: String = "",
    val displayName: String = "",
    val proxy: String = "",
) {
    val identity: String get() = "sip:$login@$server"
}

/** Сохранённый номер: id, подпись и его настройки. */
data class Account(val id: String, val title: String, val cfg: SipConfig)

/** Состояние регистрации. */
enum class Reg { OFF, CONNECTING, OK, FAILED }

/** Текущий звонок для экрана. */
data class CallUi(
    val phase: Phase,
    val number: String,
    val name: String,
    val isIncoming: Boolean,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val connectedAtMs: Long = 0L,
)

/** Запись истории звонков; line — логин аккаунта, через который шёл звонок. */
data class HistoryItem(
    val number: String,
    val name: String,
    val incoming: Boolean,
    val missed: Boolean,
    val startMs: Long,
    val durationSec: Int,
    val line: String,
)
