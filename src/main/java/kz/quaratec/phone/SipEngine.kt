/*
 * Wraps one Linphone Core for the whole process. init builds and starts it once; applyConfig then
 * replaces every account and auth entry with a single default account taken from SipConfig, and
 * caches the server address and transport that call and transfer use to build SIP addresses. One
 * listener turns SDK callbacks into three StateFlows: registration state and message, a snapshot
 * of the call for the UI, and call history. Every public method returns quietly while core is
 * null, so init must come first; call and transfer also need applyConfig to have run.
 */
package kz.quaratec.phone

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

/**
 * Обёртка над Linphone SDK. Держит один Core, публикует состояния
 * регистрации, активного звонка и истории в StateFlow.
 */
object SipEngine {

    private lateinit var appCtx: Context
    private var core: Core? = null
    /**
     * Stays null until applyConfig runs; call and transfer refuse to dial without it.
     */
    private var config: SipConfig? = null
    // The account's server with its port, and its transport: calls and transfers go there.
    private var serverAddr = ""
    /**
     * Udp until applyConfig maps cfg.transport; call and transfer stamp it on every address they
     * build.
     */
    private var transport = TransportType.Udp

    private val _reg = MutableStateFlow(Reg.OFF)
    val reg: StateFlow<Reg> = _reg.asStateFlow()
    private val _regMessage = MutableStateFlow("")
    val regMessage: StateFlow<String> = _regMessage.asStateFlow()

    /**
     * Holds a single snapshot even when the core has several calls; null means no call is shown.
     */
    private val _call = MutableStateFlow<CallUi?>(null)
    val call: StateFlow<CallUi?> = _call.asStateFlow()

    private val _history = MutableStateFlow<List<HistoryItem>>(emptyList())
    val history: StateFlow<List<HistoryItem>> = _history.asStateFlow()

    private val listener = object : CoreListenerStub() {
        override fun onAccountRegistrationStateChanged(
            core: Core, account: Account, state: RegistrationState, message: String,
        ) {
            // аккаунтов может быть несколько — интересует только аккаунт по умолчанию
            val mine = core.defaultAccount?.params?.identityAddress?.username
            // When there is no default account, mine is null and events from every account pass.
            // Accounts are matched by username only.
            if (mine != null && account.params.identityAddress?.username != mine) return
            _regMessage.value = message
            // None, Cleared and any other state become OFF.
            _reg.value = when (state) {
                RegistrationState.Ok -> Reg.OK
                RegistrationState.Progress, RegistrationState.Refreshing -> Reg.CONNECTING
                RegistrationState.Failed -> Reg.FAILED
                else -> Reg.OFF
            }
        }

        override fun onCallStateChanged(
            core: Core, call: Call, state: Call.State, message: String,
        ) {
            val incoming = call.dir == Call.Dir.Incoming
            // Falls back to the full URI when the remote address has no user part.
            val number = call.remoteAddress.username ?: call.remoteAddress.asStringUriOnly()
            val name = call.remoteAddress.displayName ?: ""
            // The previous snapshot carries speaker choice and connect time across state changes.
            val prev = _call.value
            when (state) {
                Call.State.IncomingReceived, Call.State.IncomingEarlyMedia -> {
                    // prev is not consulted here, so nothing from an earlier snapshot is carried
                    // into an incoming call.
                    _call.value = CallUi(Phase.INCOMING, number, name, true)
                }
                Call.State.OutgoingInit, Call.State.OutgoingProgress -> {
                    _call.value = CallUi(
                        Phase.OUTGOING, number, name, false,
                        muted = !core.isMicEnabled,
                        speaker = prev?.speaker ?: false,
                    )
                }
                Call.State.OutgoingRinging, Call.State.OutgoingEarlyMedia -> {
                    _call.value = CallUi(
                        Phase.RINGING, number, name, false,
                        muted = !core.isMicEnabled,
                        speaker = prev?.speaker ?: false,
                    )
                }
                // Resuming also counts as ACTIVE. The speaker flag is read from the actual output
                // device rather than from prev.
                Call.State.Connected, Call.State.StreamsRunning, Call.State.Resuming -> {
                    _call.value = CallUi(
                        phase = Phase.ACTIVE,
                        number = number,
                        name = name,
                        isIncoming = incoming,
                        muted = !core.isMicEnabled,
                        speaker = call.outputAudioDevice?.type == AudioDevice.Type.Speaker,
                        connectedAtMs = if (prev != null && prev.connectedAtMs > 0) {
                            prev.connectedAtMs
                        } else {
                            System.currentTimeMillis()
                        },
                    )
                }
                Call.State.Pausing, Call.State.Paused, Call.State.PausedByRemote -> {
                    // copy keeps connectedAtMs. If no snapshot exists, the value stays null.
                    _call.value = prev?.copy(phase = Phase.HELD)
                }
                Call.State.Error, Call.State.End, Call.State.Released -> {
                    // The snapshot is cleared and history reloaded only when no calls remain.
                    if (core.callsNb == 0) {
                        _call.value = null
                        refreshHistory()
                    }
                }
                else -> {}
            }
        }
    }

    /** Создать Core (один раз на процесс). Безопасно звать повторно. */
    fun init(ctx: Context) {
        // A second call is ignored, including its ctx.
        if (core != null) return
        appCtx = ctx.applicationContext
        val factory = Factory.instance()
        factory.setDebugMode(false, "QUARATEC")
        val c = factory.createCore(null, null, appCtx)
        c.addListener(listener)
        c.isEchoCancellationEnabled = true
        c.isKeepAliveEnabled = true
        c.isNativeRingingEnabled = true
        c.disableCallRinging(true)
        core = c
        // The listener is attached before start so early callbacks are not missed.
        c.start()
        refreshHistory()
    }

    /** Применить конфиг и (пере)зарегистрировать аккаунт. */
    fun applyConfig(cfg: SipConfig) {
        val c = core ?: return
        config = cfg
        // Clearing first makes this a replacement, not an addition to earlier accounts.
        c.clearAllAuthInfo()
        c.clearAccounts()

        val factory = Factory.instance()
        // Port 5060 or 0 leaves just the host; port 5080 gives "host:5080".
        serverAddr = if (cfg.port == 5060 || cfg.port == 0) cfg.server
        else "${cfg.server}:${cfg.port}"
        // Matching is case-sensitive, so "TCP" or an empty string falls back to Udp.
        transport = when (cfg.transport) {
            "tcp" -> TransportType.Tcp
            "tls" -> TransportType.Tls
            else -> TransportType.Udp
        }

        // The auth domain is the bare server without a port.
        val auth = factory.createAuthInfo(
            cfg.login, null, cfg.password, null, null, cfg.server,
        )
        c.addAuthInfo(auth)

        val params = c.createAccountParams()
        // If the identity fails to parse, this returns with auth added but no account, and reg is
        // left unchanged.
        val identity = factory.createAddress(cfg.identity) ?: return
        if (cfg.displayName.isNotBlank()) identity.displayName = cfg.displayName
        params.identityAddress = identity

        // A proxy only changes the registration route; call and transfer still target serverAddr.
        val proxyAddr = cfg.proxy.ifBlank { serverAddr }
        val route = factory.createAddress("sip:$proxyAddr") ?: return
        route.transport = transport
        params.serverAddress = route
        params.registerEnabled = true
        // Registration expiry is 300 seconds.
        params.expires = 300

        val account = c.createAccount(params)
        c.addAccount(account)
        c.defaultAccount = account
        // Set up front; the listener overwrites it with the server's answer.
        _reg.value = Reg.CONNECTING
    }

    /**
     * config and serverAddr are kept, so call still builds addresses after this.
     */
    fun unregister() {
        val c = core ?: return
        c.clearAllAuthInfo()
        c.clearAccounts()
        _reg.value = Reg.OFF
    }

    /** Исходящий звонок на номер на сервере из конфига. */
    fun call(number: String) {
        val c = core ?: return
        config ?: return
        val target = number.trim()
        if (target.isEmpty()) return
        // For example, "101" becomes "sip:101@host:5080" over the account's transport.
        val addr = Factory.instance().createAddress("sip:$target@$serverAddr") ?: return
        addr.transport = transport
        c.inviteAddress(addr)
    }

    /**
     * Falls back to the first call when the core reports no current one.
     */
    private fun activeCall(): Call? = core?.let { it.currentCall ?: it.calls.firstOrNull() }

    fun answer() { activeCall()?.accept() }

    fun hangup() {
        val c = core ?: return
        val call = c.currentCall ?: c.calls.firstOrNull()
        call?.terminate()
    }

    fun toggleMute() {
        val c = core ?: return
        // The mic switch is core-wide, so it applies to every call.
        c.isMicEnabled = !c.isMicEnabled
        _call.value = _call.value?.copy(muted = !c.isMicEnabled)
    }

    fun toggleSpeaker() {
        val c = core ?: return
        val call = activeCall() ?: return
        // With no output device set, this asks for the speaker.
        val wantSpeaker = call.outputAudioDevice?.type != AudioDevice.Type.Speaker
        val target = c.audioDevices.firstOrNull {
            if (wantSpeaker) it.type == AudioDevice.Type.Speaker
            else it.type == AudioDevice.Type.Earpiece
        }
        // If no matching device exists, both the routing and the snapshot stay as they are.
        if (target != null) {
            call.outputAudioDevice = target
            _call.value = _call.value?.copy(
                speaker = target.type == AudioDevice.Type.Speaker,
            )
        }
    }

    fun toggleHold() {
        val call = activeCall() ?: return
        // Only Paused resumes. Pausing and PausedByRemote lead to pause().
        if (call.state == Call.State.Paused) call.resume() else call.pause()
    }

    fun sendDtmf(ch: Char) {
        activeCall()?.sendDtmf(ch)
    }

    /** Слепой перевод на внутренний номер. */
    fun transfer(number: String) {
        config ?: return
        val call = activeCall() ?: return
        // Unlike call, an empty number is not rejected here.
        val target = Factory.instance()
            .createAddress("sip:${number.trim()}@$serverAddr") ?: return
        target.transport = transport
        call.transferTo(target)
    }

    fun refreshRegisters() {
        core?.refreshRegisters()
    }

    private fun refreshHistory() {
        val c = core ?: return
        // Keeps the first 100 entries in the order callLogs returns them.
        _history.value = c.callLogs.take(100).map { log ->
            HistoryItem(
                number = log.remoteAddress.username ?: log.remoteAddress.asStringUriOnly(),
                name = log.remoteAddress.displayName ?: "",
                incoming = log.dir == Call.Dir.Incoming,
                missed = log.status == Call.Status.Missed,
                startMs = log.startDate * 1000,
                durationSec = log.duration,
                line = log.localAddress.username ?: "",
            )
        }
    }

    // --- диагностика ---

    fun diagnostics(): String {
        // Before applyConfig, cfg is null and the templates print "null", for example "null:null
        // (null)".
        val c = core ?: return "core: не запущен"
        val cfg = config
        return buildString {
            appendLine("SDK: ${c.version}")
            appendLine("Сервер: ${cfg?.server}:${cfg?.port} (${cfg?.transport})")
            appendLine("Логин: ${cfg?.login}")
            appendLine("Регистрация: ${_reg.value} ${_regMessage.value}")
            appendLine("Сеть доступна: ${c.isNetworkReachable}")
        }
    }
}
