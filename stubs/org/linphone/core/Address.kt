// Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves: addresses,
// credentials and account parameters, only the members the app calls.
package org.linphone.core

enum class TransportType { Udp, Tcp, Tls }

enum class RegistrationState { None, Progress, Ok, Cleared, Failed, Refreshing }

class Address internal constructor(val username: String?, val domain: String, val port: Int) {
    var displayName: String? = null
    var transport: TransportType = TransportType.Udp

    fun asStringUriOnly(): String =
        "sip:" + (username?.let { "$it@" } ?: "") + domain + (if (port > 0) ":$port" else "")

    internal fun copy() = Address(username, domain, port).also { it.displayName = displayName }

    internal companion object {
        // sip:[user@]host[:port][;params]
        private val re = Regex("""sip:(?:([^@:;]+)@)?([^@:;]+)(?::(\d+))?(?:;.*)?""")

        /**
         * Only sip: addresses parse, and a ;transport= parameter is ignored, leaving Udp, unlike
         * Linphone, which also parses sips: and reads that parameter.
         */
        fun parse(s: String): Address? {
            val m = re.matchEntire(s.trim()) ?: return null
            return Address(m.groupValues[1].ifEmpty { null }, m.groupValues[2], m.groupValues[3].toIntOrNull() ?: 0)
        }
    }
}

class AuthInfo internal constructor(val username: String, val password: String?, val domain: String?)

class AccountParams internal constructor() {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var registerEnabled: Boolean = false
    var expires: Int = 3600
}

class Account internal constructor(val params: AccountParams)
