/*
 * Names the states a call can be in, from setup to end.
 */
package kz.quaratec.phone

enum class Phase {
    INCOMING,
    OUTGOING,
    RINGING,
    ACTIVE,
    HELD,
    ENDED
}
