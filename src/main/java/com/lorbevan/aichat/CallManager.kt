/*
 * Runs one audio-only peer-to-peer call as a process-wide singleton and exposes its progress as a
 * state flow for the UI to observe. Placing or answering a call first informs the server through
 * Api, then builds the WebRTC peer and starts a loop that polls every two seconds for offer,
 * answer and ICE candidate signals and for the call's status. Local SDP and candidates go out
 * through sendSignal. The caller creates the offer and turns ACTIVE when an answer arrives, while
 * the callee turns ACTIVE at once and answers the remote offer. init must run first, and either
 * ending path leaves an ENDED state until dismiss resets it to IDLE.
 */
package com.lorbevan.aichat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * 极简 P2P 通话。
 * - 音频直接走 WebRTC P2P
 * - 仅处理 audio-only 的 Offer / Answer + ICE candidate
 */
object CallManager {

    /**
     * Only OUTGOING and ACTIVE count as being in a call; ENDED keeps the last call's details
     * visible until dismiss returns to IDLE.
     */
    enum class Phase { IDLE, OUTGOING, ACTIVE, ENDED }

    /**
     * Every change replaces the whole snapshot, by copy or by a fresh State; a fresh State resets
     * error to null and any id not passed to 0, which sendSignal treats as having no call yet.
     */
    data class State(
        val phase: Phase = Phase.IDLE,
        val callId: Long = 0L,
        val peerUserId: Long = 0L,
        val peerName: String = "",
        val peerAvatar: String = "",
        val durationSeconds: Int = 0,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Set by init to the application context; setupPeer does nothing while this is null.
     */
    private var context: Context? = null
    private var token: String = ""
    /**
     * The Main dispatcher keeps state writes and WebRTC setup from these coroutines on the main
     * thread; SupervisorJob stops one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * These four WebRTC handles are created together in setupPeer and released together in
     * cleanup.
     */
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    /**
     * Besides being cancelled by cleanup, both loops exit on their own once phase is IDLE or
     * ENDED.
     */
    private var pollJob: Job? = null
    private var timerJob: Job? = null

    // Observer（ICE candidate 处理）
    private val observer = object : PeerConnection.Observer {
        // The candidate is serialized as mid|index|sdp, with a missing mid written as empty, to
        // match the three-part split in handleSignal; for example, mid "audio", index 0 and sdp S
        // give "audio|0|S".
        override fun onIceCandidate(candidate: IceCandidate?) {
            candidate ?: return
            val data = (candidate.sdpMid ?: "") + "|" + candidate.sdpMLineIndex + "|" + candidate.sdp
            sendSignal("candidate", data)
        }
        // The remaining callbacks are empty, so connection and gathering changes never affect
        // phase; only polling and the public methods change it.
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(channel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    }

    fun init(ctx: Context, tok: String) {
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        context = ctx.applicationContext
        token = tok
    }

    fun setToken(tok: String) {
        // Running loops read the token field on every request, so a new token applies to their
        // next call.
        token = tok
    }

    fun isInCall(): Boolean {
        val p = _state.value.phase
        return p == Phase.OUTGOING || p == Phase.ACTIVE
    }

    /** 主叫：发起通话，等待 poll 到被叫的 answer 信令 */
    fun startCall(toUserId: Long, peerName: String, peerAvatar: String) {
        // A second call is refused while one is outgoing or active; starting a new one from ENDED
        // does not require dismiss.
        if (isInCall()) return
        // callId stays 0 here, so sendSignal drops anything sent before the server returns an id.
        _state.value = State(
            phase = Phase.OUTGOING,
            peerUserId = toUserId,
            peerName = peerName,
            peerAvatar = peerAvatar,
        )
        scope.launch {
            val r = Api.startCall(token, toUserId)
            if (r is ApiResult.Error) {
                _state.value = _state.value.copy(
                    phase = Phase.ENDED, error = r.message
                )
                return@launch
            }
            val callId = (r as ApiResult.Success).data
            // 请求期间已挂断：结束服务器上的这通电话，不再建立连接
            if (_state.value.phase != Phase.OUTGOING) { Api.endCall(token, callId); return@launch }
            // callId has to be stored before setupPeer, because the offer and ICE candidates it
            // triggers reach the server only through sendSignal, which reads callId from state.
            _state.value = _state.value.copy(callId = callId)
            setupPeer()
            startPolling(callId)
        }
    }

    /** 被叫：先 respondCall(answer)，然后 setupPeer 并开始轮询，收到 offer 后创建 answer */
    fun answerCall(callId: Long, callerId: Long, peerName: String, peerAvatar: String) {
        if (isInCall()) return
        // The callee becomes ACTIVE and starts the timer before the server confirms, so the
        // duration counts from the moment of answering.
        _state.value = State(
            phase = Phase.ACTIVE,
            callId = callId,
            peerUserId = callerId,
            peerName = peerName,
            peerAvatar = peerAvatar,
        )
        startTimer()
        scope.launch {
            val r = Api.respondCall(token, callId, "answer")
            if (r is ApiResult.Error) {
                // This cleanup also stops the timer that was started above.
                cleanup()
                _state.value = _state.value.copy(phase = Phase.ENDED, error = r.message)
                return@launch
            }
            // A hangUp during the request has already set ENDED, so no peer is built.
            if (_state.value.phase != Phase.ACTIVE) return@launch
            setupPeer()
            startPolling(callId)
        }
    }

    /** 被叫拒绝 */
    fun rejectCall(callId: Long) {
        // Only the server is told; local state is left as it was.
        scope.launch {
            Api.respondCall(token, callId, "reject")
        }
    }

    /** 主动挂断（双方都走此接口） */
    fun hangUp() {
        val st = _state.value
        if (st.phase == Phase.IDLE || st.phase == Phase.ENDED) return
        // These values are captured before cleanup and the state reset, which clear or replace
        // them.
        val callId = st.callId
        val duration = st.durationSeconds
        val peerId = st.peerUserId
        val peerName = st.peerName
        val peerAvatar = st.peerAvatar

        // ENDED is set before the request, so a second tap or the remote-end poll stops here.
        cleanup()
        _state.value = State(
            phase = Phase.ENDED,
            callId = callId,
            peerUserId = peerId,
            peerName = peerName,
            peerAvatar = peerAvatar,
            durationSeconds = duration,
        )
        scope.launch {
            Api.endCall(token, callId)
            // A record is saved only if the timer ticked at least once and the peer is known, so
            // an outgoing call that was never answered, with duration 0, leaves no record.
            if (duration > 0 && peerId > 0) {
                Api.insertCallRecord(token, peerId, duration.toLong())
            }
        }
    }

    /** 关闭结束态界面 */
    fun dismiss() {
        cleanup()
        // The phase is passed positionally and every other field takes its default.
        _state.value = State(Phase.IDLE)
    }

    // =====================================================================
    // WebRTC 内部
    // =====================================================================

    private fun setupPeer() {
        // Without init there is no context and no peer is built.
        val ctx = context ?: return
        // Any exception below reaches onFailure, which sets error text but leaves phase unchanged.
        runCatching {
            // 1. 初始化 PeerConnectionFactory
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx)
                    .createInitializationOptions()
            )
            // The factory!! uses below depend on this assignment having succeeded.
            factory = PeerConnectionFactory.builder()
                .setOptions(PeerConnectionFactory.Options())
                .createPeerConnectionFactory()

            // 2. 本地音频轨
            audioSource = factory!!.createAudioSource(MediaConstraints())
            localAudioTrack = factory!!.createAudioTrack("audio0", audioSource)
            localAudioTrack!!.setEnabled(true)

            // 3. 创建 PeerConnection
            val config = PeerConnection.RTCConfiguration(
                listOf(
                    PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
                )
            )
            peerConnection = factory!!.createPeerConnection(config, observer)
                ?: throw IllegalStateException("创建 PeerConnection 失败")

            // 4. 添加本地音频轨
            peerConnection!!.addTrack(localAudioTrack, listOf("stream0"))

            // 5. 主叫：创建 offer 并发送；被叫：等待远端 offer
            if (_state.value.phase == Phase.OUTGOING) {
                // Only the caller creates an offer; the callee answers later, when an offer signal
                // reaches handleSignal.
                createOffer()
            }
        }.onFailure { e ->
            _state.value = _state.value.copy(error = "通话初始化失败: ${e.message}")
        }
    }

    /**
     * The offer is sent only after it is set as the local description, hence the nested observers;
     * the failure callbacks are empty, so state does not change on failure.
     */
    private fun createOffer() {
        val pc = peerConnection ?: return
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(offer: SessionDescription?) {
                offer ?: return
                pc.setLocalDescription(object : SdpObserver {
                    override fun onSetSuccess() { sendSignal("offer", offer.description) }
                    override fun onSetFailure(p0: String?) {}
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onCreateFailure(p0: String?) {}
                }, offer)
            }
            override fun onSetFailure(p0: String?) {}
            override fun onCreateFailure(p0: String?) {}
            override fun onSetSuccess() {}
        }, MediaConstraints())
    }

    /**
     * This mirrors createOffer: the answer is sent only once setLocalDescription succeeds.
     */
    private fun createAnswer() {
        val pc = peerConnection ?: return
        pc.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(answer: SessionDescription?) {
                answer ?: return
                pc.setLocalDescription(object : SdpObserver {
                    override fun onSetSuccess() { sendSignal("answer", answer.description) }
                    override fun onSetFailure(p0: String?) {}
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onCreateFailure(p0: String?) {}
                }, answer)
            }
            override fun onSetFailure(p0: String?) {}
            override fun onCreateFailure(p0: String?) {}
            override fun onSetSuccess() {}
        }, MediaConstraints())
    }

    private fun sendSignal(type: String, data: String) {
        val callId = _state.value.callId
        // With no server call id yet, the signal is dropped rather than sent.
        if (callId <= 0) return
        scope.launch {
            Api.sendCallSignal(token, callId, type, data)
        }
    }

    private fun handleSignal(signal: CallSignal) {
        // With no peer connection, for example after setupPeer failed, every signal is ignored.
        val pc = peerConnection ?: return
        when (signal.type) {
            "answer" -> {
                val sdp = SessionDescription(SessionDescription.Type.ANSWER, signal.data)
                pc.setRemoteDescription(object : SdpObserver {
                    override fun onSetSuccess() {}
                    override fun onSetFailure(p0: String?) {}
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onCreateFailure(p0: String?) {}
                }, sdp)
            }
            "offer" -> {
                // 被叫：收到远端 offer，设置为 remote description，然后创建 answer
                val sdp = SessionDescription(SessionDescription.Type.OFFER, signal.data)
                pc.setRemoteDescription(object : SdpObserver {
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onCreateFailure(p0: String?) {}
                    // The answer can be created only after the remote offer is applied, so it is
                    // triggered from this success callback.
                    override fun onSetSuccess() { createAnswer() }
                    override fun onSetFailure(p0: String?) {}
                }, sdp)
            }
            "candidate" -> {
                // 格式: "mid|index|sdp"
                val parts = signal.data.split("|", limit = 3)
                if (parts.size == 3) {
                    // A missing or non-numeric index falls back to 0.
                    val candidate = IceCandidate(parts[0], parts[1].toIntOrNull() ?: 0, parts[2])
                    pc.addIceCandidate(candidate)
                }
            }
        }
    }

    private fun startPolling(callId: Long) {
        pollJob?.cancel()
        // since starts at 0 for each call, so the first fetch returns every signal stored so far.
        var since = 0L
        pollJob = scope.launch {
            while (true) {
                // The delay comes before the first fetch, so the first poll happens two seconds
                // after the loop starts.
                delay(2000)
                val st = _state.value
                // The loop stops once hangUp, finishRemote or dismiss has moved the phase out of a
                // call.
                if (st.phase == Phase.IDLE || st.phase == Phase.ENDED) break
                val res = Api.fetchCallSignals(token, callId, since)
                if (res !is ApiResult.Success) {
                    // A failed fetch is retried after the next delay, and the status check is
                    // skipped for that round.
                    continue
                }
                // since moves to the id of the batch's last signal so the next fetch asks only for
                // newer ones; an empty batch leaves it unchanged.
                since = res.data.lastOrNull()?.id ?: since
                res.data.forEach { signal ->
                    // 主叫收到 answer 信令时进入通话并开始计时
                    if (signal.type == "answer" && _state.value.phase == Phase.OUTGOING) {
                        _state.value = _state.value.copy(phase = Phase.ACTIVE)
                        startTimer()
                    }
                    // The phase switch above runs before handleSignal, so the caller is ACTIVE by
                    // the time the answer is applied.
                    handleSignal(signal)
                }
                // 通话对方挂断
                if ((Api.fetchCallStatus(token, callId) as? ApiResult.Success)?.data == "ended") {
                    // return@launch ends the loop without waiting for the phase check, since
                    // finishRemote has just set ENDED.
                    finishRemote()
                    return@launch
                }
            }
        }
    }

    private fun startTimer() {
        timerJob?.cancel()
        // The count is kept locally rather than read from state; for example, after three ticks
        // durationSeconds is 3.
        var seconds = 0
        timerJob = scope.launch {
            while (true) {
                delay(1000)
                seconds++
                val st = _state.value
                // The phase is checked after the delay, so the tick that falls after the call ends
                // does not write a new duration.
                if (st.phase == Phase.IDLE || st.phase == Phase.ENDED) break
                _state.value = st.copy(durationSeconds = seconds)
            }
        }
    }

    /**
     * The same teardown as hangUp, but without endCall, because the server already reports the
     * call as ended.
     */
    private fun finishRemote() {
        val st = _state.value
        val duration = st.durationSeconds
        val peerId = st.peerUserId
        cleanup()
        _state.value = State(
            phase = Phase.ENDED,
            callId = st.callId,
            peerUserId = peerId,
            peerName = st.peerName,
            peerAvatar = st.peerAvatar,
            durationSeconds = duration,
        )
        // As in hangUp, a record is saved only for a call that actually timed at least one second
        // with a known peer.
        if (duration > 0 && peerId > 0) {
            scope.launch {
                Api.insertCallRecord(token, peerId, duration.toLong())
            }
        }
    }

    /**
     * The peer connection closes and is disposed first, then the track, source and factory, with
     * the factory last. Each step is wrapped separately so one failure doesn't skip the rest.
     * Nulling the fields makes repeated calls harmless.
     */
    private fun cleanup() {
        // The jobs are cancelled first, so no poll or tick runs against objects that are being
        // disposed.
        pollJob?.cancel(); pollJob = null
        timerJob?.cancel(); timerJob = null
        runCatching { peerConnection?.close() }; runCatching { peerConnection?.dispose() }; peerConnection = null
        runCatching { localAudioTrack?.setEnabled(false) }
        runCatching { localAudioTrack?.dispose() }; localAudioTrack = null
        runCatching { audioSource?.dispose() }; audioSource = null
        runCatching { factory?.dispose() }; factory = null
    }

    /**
     * Hours appear only when nonzero: 3725 gives h 1, m 2, s 5, so "01:02:05", while 125 gives
     * "02:05".
     */
    internal fun formatDuration(totalSeconds: Int): String {
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        return if (h > 0) "%02d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }
}
