/*
 * Pairs a SIP configuration with a display label for it.
 */
package kz.quaratec.phone

data class Provisioned(val cfg: SipConfig, val label: String)
