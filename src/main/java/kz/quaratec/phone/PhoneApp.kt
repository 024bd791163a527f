package kz.quaratec.phone

import android.app.Application

class PhoneApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Init runs first so applyConfig below finds the engine ready; with no active account it
        // stays unconfigured.
        SipEngine.init(this)
        // Re-apply the saved account's SIP settings on process start.
        Accounts.active(this)?.let { SipEngine.applyConfig(it.cfg) }
    }
}
