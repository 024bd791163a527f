/*
 * Builds a second Core in the test process that registers under login at server and records every
 * call state and DTMF digit reaching it, so tests can check the far end.
 */
package kz.quaratec.phone

import android.content.Context
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.TransportType

/** The remote party: a second stand-in Core, registered as login@server[:port], that records what reaches it. */
class Remote(ctx: Context, login: String, server: String = "pbx.example", transport: TransportType = TransportType.Udp) {
    val core: Core = Factory.instance().createCore(null, null, ctx)
    val states = mutableListOf<Call.State>()
    val dtmf = StringBuilder()
    /**
     * The first call on this Core; null before one arrives and again once the Core drops it on
     * ending.
     */
    val call: Call? get() = core.calls.firstOrNull()

    init {
        val f = Factory.instance()
        // Any non-empty password lets the registration succeed.
        core.addAuthInfo(f.createAuthInfo(login, null, "secret", null, null, server))
        val params = core.createAccountParams()
        params.identityAddress = f.createAddress("sip:$login@$server")
        // A server with a port, such as pbx.example:5080, keeps that port in both addresses, and
        // the transport is set only on the server address.
        params.serverAddress = f.createAddress("sip:$server")?.also { it.transport = transport }
        params.registerEnabled = true
        val account = core.createAccount(params)
        core.addAccount(account)
        core.defaultAccount = account
        core.addListener(object : CoreListenerStub() {
            override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
                states += state
            }
            override fun onDtmfReceived(core: Core, call: Call, dtmf: Int) {
                this@Remote.dtmf.append(dtmf.toChar())
            }
        })
    }
}
