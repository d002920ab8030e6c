// Stand-in for the org.webrtc package (WebRTC's Android library), which needs native code and an
// audio device that this JVM doesn't have. It holds only the members CallManager uses: it
// completes the offer / answer steps with SDP text of its own and hands out one loopback ICE
// candidate, so signalling runs for real; it carries no media.
package org.webrtc

import android.content.Context

class MediaConstraints
class MediaStream
class DataChannel
class RtpReceiver

open class MediaStreamTrack {
    private var on = true
    fun setEnabled(enable: Boolean): Boolean { on = enable; return true }
    fun dispose() {}
}

class AudioSource { fun dispose() {} }
class AudioTrack(val id: String) : MediaStreamTrack()

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(context: Context) = Builder() }
    }

    class Options

    class Builder {
        fun setOptions(options: Options) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)
    fun dispose() {}

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
    }

    class IceServer private constructor(val uri: String) {
        class Builder(private val uri: String) { fun createIceServer() = IceServer(uri) }
        companion object { @JvmStatic fun builder(uri: String) = Builder(uri) }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)

    var signalingState = SignalingState.STABLE
        private set
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private val tracks = mutableListOf<MediaStreamTrack>()
    val remoteCandidates = mutableListOf<IceCandidate>()

    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>): RtpSender? {
        track ?: return null
        tracks += track
        return RtpSender()
    }

    /**
     * Calls the observer at once, on the caller's thread, with SDP text the stub writes itself,
     * whereas real WebRTC reports the result later on its signaling thread.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (signalingState == SignalingState.CLOSED) return observer.onCreateFailure("closed")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("sendrecv")))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (remote?.type != SessionDescription.Type.OFFER) return observer.onCreateFailure("no remote offer")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("sendrecv")))
    }

    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription?) {
        desc ?: return observer.onSetFailure("null description")
        local = desc
        setState(if (desc.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
        observer.onSetSuccess()
        // 本地描述就绪后给出一个回环候选
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        checkConnected()
    }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription?) {
        // Only checks that the text starts with "v=0", whereas real WebRTC parses the whole SDP
        // and rejects malformed lines.
        if (desc == null || !desc.description.startsWith("v=0")) return observer.onSetFailure("bad sdp")
        remote = desc
        setState(if (desc.type == SessionDescription.Type.OFFER) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE)
        observer.onSetSuccess()
        checkConnected()
    }

    fun addIceCandidate(candidate: IceCandidate?): Boolean {
        candidate ?: return false
        remoteCandidates += candidate
        return true
    }

    fun close() {
        setState(SignalingState.CLOSED)
        observer.onIceConnectionChange(IceConnectionState.CLOSED)
    }

    fun dispose() = close()

    /**
     * Reports CONNECTED once both descriptions are set and the state is stable, with no
     * connectivity checks, unlike real WebRTC, which passes through CHECKING first.
     */
    private fun checkConnected() {
        if (local != null && remote != null && signalingState == SignalingState.STABLE) {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        }
    }

    private fun setState(state: SignalingState) {
        if (signalingState != state) {
            signalingState = state
            observer.onSignalingChange(state)
        }
    }

    private fun sdp(direction: String) = listOf(
        "v=0", "o=- ${System.nanoTime()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=mid:0", "a=$direction",
        "a=rtpmap:111 opus/48000/2", "a=msid:stream0 ${tracks.firstOrNull()?.let { (it as? AudioTrack)?.id } ?: "-"}"
    ).joinToString("\r\n", postfix = "\r\n")
}

class RtpSender
