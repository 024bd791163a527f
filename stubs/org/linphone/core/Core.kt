// Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Every Core of the
// process shares one loopback SIP "network": a registered account is reachable as user@host at its
// server's port and transport, and calls, DTMF and transfers pass between Cores. Events reach
// listeners through the main Looper.
package org.linphone.core

import android.content.Context
import android.os.Handler
import android.os.Looper

class Factory private constructor() {
    /**
     * Does nothing here, unlike Linphone, which turns its debug logging on.
     */
    fun setDebugMode(enabled: Boolean, tag: String) {}

    /**
     * The config paths and the context are ignored, so each Core starts with no accounts or
     * settings, unlike Linphone, which loads them from its config files.
     */
    fun createCore(configPath: String?, factoryConfigPath: String?, context: Context): Core = Core()

    fun createAuthInfo(
        username: String, userid: String?, passwd: String?, ha1: String?, realm: String?, domain: String?,
    ) = AuthInfo(username, passwd, domain)

    fun createAddress(address: String): Address? = Address.parse(address)

    companion object {
        private val factory = Factory()
        @JvmStatic fun instance() = factory
    }
}

open class CoreListenerStub {
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {}
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {}
    open fun onDtmfReceived(core: Core, call: Call, dtmf: Int) {}
}

class Core internal constructor() {
    private val listeners = mutableListOf<CoreListenerStub>()
    private val authInfos = mutableListOf<AuthInfo>()
    private val accounts = mutableListOf<Account>()
    internal val callList = mutableListOf<Call>()
    private val logs = mutableListOf<CallLog>()

    var isEchoCancellationEnabled = false
    var isKeepAliveEnabled = false
    var isNativeRingingEnabled = false
    var isMicEnabled = true
    var defaultAccount: Account? = null
    /**
     * A fixed text, not an SDK version.
     */
    val version = "loopback stand-in"
    /**
     * Always true here, whatever the device's connectivity.
     */
    val isNetworkReachable = true
    val audioDevices = arrayOf(AudioDevice(AudioDevice.Type.Earpiece), AudioDevice(AudioDevice.Type.Speaker))

    val calls: Array<Call> get() = callList.toTypedArray()
    val callsNb: Int get() = callList.size
    val currentCall: Call? get() = callList.firstOrNull { it.state != Call.State.Paused }
    val callLogs: Array<CallLog> get() = logs.asReversed().toTypedArray()

    fun addListener(listener: CoreListenerStub) { listeners += listener }
    fun disableCallRinging(disable: Boolean) {}
    /**
     * An empty body: a Core here works without being started, unlike Linphone, whose Core does
     * nothing until start.
     */
    fun start() {}

    fun addAuthInfo(info: AuthInfo) { authInfos += info }
    fun clearAllAuthInfo() = authInfos.clear()

    fun createAccountParams() = AccountParams()
    fun createAccount(params: AccountParams) = Account(params)

    fun addAccount(account: Account) {
        accounts += account
        if (account.params.registerEnabled) register(account, RegistrationState.Progress)
    }

    fun clearAccounts() {
        accounts.clear()
        defaultAccount = null
        network.values.removeAll { it === this }
    }

    fun refreshRegisters() = accounts.filter { it.params.registerEnabled }
        .forEach { register(it, RegistrationState.Refreshing) }

    // first: Progress or Refreshing; then Ok with a password for the identity's user, else Failed
    private fun register(account: Account, first: RegistrationState) {
        val id = account.params.identityAddress ?: return
        post { registrationChanged(account, first, "") }
        post {
            if (account !in accounts) return@post
            val ok = authInfos.any { it.username == id.username && !it.password.isNullOrEmpty() }
            if (ok) network[key(id, account.params.serverAddress ?: id)] = this
            registrationChanged(account, if (ok) RegistrationState.Ok else RegistrationState.Failed,
                if (ok) "Registration successful" else "Unauthorized")
        }
    }

    private fun registrationChanged(account: Account, state: RegistrationState, message: String) =
        listeners.toList().forEach { it.onAccountRegistrationStateChanged(this, account, state, message) }

    fun inviteAddress(address: Address): Call? {
        val me = defaultAccount?.params?.identityAddress ?: return null
        val call = Call(this, Call.Dir.Outgoing, me.copy(), address.copy())
        callList += call
        call.fire(Call.State.OutgoingInit)
        call.fire(Call.State.OutgoingProgress)
        post {
            if (call.state != Call.State.OutgoingProgress) return@post
            val callee = network[key(address, address)]
            val calleeId = callee?.defaultAccount?.params?.identityAddress
            if (callee == null || calleeId == null) {
                call.fire(Call.State.Error, "Not Found")
                call.fire(Call.State.Released)
                return@post
            }
            val incoming = Call(callee, Call.Dir.Incoming, calleeId.copy(), me.copy())
            incoming.peer = call
            call.peer = incoming
            callee.callList += incoming
            incoming.fire(Call.State.IncomingReceived)
            call.fire(Call.State.OutgoingRinging)
        }
        return call
    }

    // Runs on the main Looper: state, the call list and the log change as the event is dispatched.
    internal fun dispatch(call: Call, state: Call.State, message: String) {
        call.state = state
        if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
            if (callList.remove(call) && state == Call.State.End) logs += call.log()
        }
        listeners.toList().forEach { it.onCallStateChanged(this, call, state, message) }
    }

    internal fun dtmf(call: Call, ch: Char) =
        post { listeners.toList().forEach { it.onDtmfReceived(this, call, ch.code) } }

    internal fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    private companion object {
        // user@host:port;transport of every registered account, shared by all Cores of the process: the
        // host's server listens on the port (5060 when none is given) and transport its accounts register at
        val network = mutableMapOf<String, Core>()

        fun key(a: Address, server: Address) =
            "${a.username}@${a.domain}:${server.port.takeIf { it > 0 } ?: 5060};${server.transport}"
    }
}
