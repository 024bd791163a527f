// Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves: a call between
// two Cores of the loopback network, its log entry and the audio devices.
package org.linphone.core

class AudioDevice internal constructor(val type: Type) {
    enum class Type { Earpiece, Speaker }
}

class CallLog internal constructor(
    val dir: Call.Dir, val status: Call.Status, val startDate: Long, val duration: Int,
    val localAddress: Address, val remoteAddress: Address,
)

class Call internal constructor(
    private val core: Core, val dir: Dir, private val local: Address, val remoteAddress: Address,
) {
    enum class State {
        Idle, IncomingReceived, IncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, Connected, StreamsRunning, Pausing, Paused, PausedByRemote, Resuming,
        Error, End, Released,
    }
    enum class Dir { Outgoing, Incoming }
    enum class Status { Success, Aborted, Missed, Declined }

    var state = State.Idle
        internal set
    /**
     * Setting this only stores the device here, unlike Linphone, which moves the call's audio to
     * it.
     */
    var outputAudioDevice: AudioDevice? = core.audioDevices.first()
    internal var peer: Call? = null
    private val startMs = System.currentTimeMillis()
    private var connectedMs = 0L
    private var status = Status.Success

    internal fun fire(s: State, message: String = "") = core.post { core.dispatch(this, s, message) }

    private fun ended() = state == State.End || state == State.Released || state == State.Error

    fun accept() {
        val p = peer ?: return
        if (dir != Dir.Incoming || connectedMs > 0 || ended()) return
        connectedMs = System.currentTimeMillis()
        p.connectedMs = connectedMs
        for (c in listOf(this, p)) { c.fire(State.Connected); c.fire(State.StreamsRunning) }
    }

    fun terminate() {
        if (ended()) return
        val p = peer
        if (connectedMs == 0L) {
            // Not answered: the callee declined it, or the caller gave up and the callee missed it
            status = if (dir == Dir.Incoming) Status.Declined else Status.Aborted
            p?.status = if (dir == Dir.Incoming) Status.Declined else Status.Missed
        }
        for (c in listOfNotNull(this, p)) { c.fire(State.End); c.fire(State.Released) }
    }

    fun pause() {
        val p = peer ?: return
        fire(State.Pausing); fire(State.Paused); p.fire(State.PausedByRemote)
    }

    fun resume() {
        val p = peer ?: return
        fire(State.Resuming); fire(State.StreamsRunning); p.fire(State.StreamsRunning)
    }

    fun sendDtmf(dtmf: Char) { peer?.let { it.core.dtmf(it, dtmf) } }

    // Blind transfer: the other party calls the target, this call ends
    fun transferTo(target: Address) {
        val p = peer ?: return
        p.core.inviteAddress(target)
        terminate()
    }

    internal fun log() = CallLog(
        dir, status, startMs / 1000,
        if (connectedMs > 0) ((System.currentTimeMillis() - connectedMs) / 1000).toInt() else 0,
        local, remoteAddress,
    )
}
