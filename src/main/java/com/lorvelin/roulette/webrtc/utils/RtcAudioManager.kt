package com.lorvelin.roulette.webrtc.utils

import android.content.Context
import android.media.AudioManager

/**
 * Puts the device's audio into call mode for the roulette and puts back what it changed on close.
 */
class RtcAudioManager private constructor(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var initialized = false
    private var savedAudioMode = AudioManager.MODE_INVALID
    private var savedSpeakerphoneOn = false
    private var savedMicrophoneMute = false

    fun init() {
        if (initialized) {
            return
        }
        savedAudioMode = audioManager.mode
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn
        savedMicrophoneMute = audioManager.isMicrophoneMute
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // A video chat plays through the loudspeaker unless a headset is plugged in.
        audioManager.isSpeakerphoneOn = !audioManager.isWiredHeadsetOn
        audioManager.isMicrophoneMute = false
        initialized = true
    }

    fun close() {
        if (!initialized) {
            return
        }
        audioManager.mode = savedAudioMode
        audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
        audioManager.isMicrophoneMute = savedMicrophoneMute
        initialized = false
    }

    companion object {
        fun create(context: Context) = RtcAudioManager(context)
    }
}
