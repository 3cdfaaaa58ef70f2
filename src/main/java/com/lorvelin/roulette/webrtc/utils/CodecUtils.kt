package com.lorvelin.roulette.webrtc.utils

import timber.log.Timber

object CodecUtils {

    /**
     * Moves the payload types of codec to the front of the SDP's audio or video m= line, so the
     * peer picks that codec first. The SDP comes back unchanged when the section or the codec is
     * missing.
     */
    fun preferCodec(sdpDescription: String, codec: String, isAudio: Boolean): String {
        val lines = sdpDescription.split("\r\n").toMutableList()
        val media = if (isAudio) "m=audio " else "m=video "
        val mLineIndex = lines.indexOfFirst { it.startsWith(media) }
        if (mLineIndex == -1) {
            Timber.w("No %s line, so can't prefer %s", media.trim(), codec)
            return sdpDescription
        }
        var sectionEnd = lines.subList(mLineIndex + 1, lines.size).indexOfFirst { it.startsWith("m=") }
        sectionEnd = if (sectionEnd == -1) lines.size else mLineIndex + 1 + sectionEnd
        val rtpmap = Regex("^a=rtpmap:(\\d+) ${Regex.escape(codec)}(/\\d+)+$", RegexOption.IGNORE_CASE)
        val payloadTypes = lines.subList(mLineIndex + 1, sectionEnd).mapNotNull { rtpmap.find(it)?.groupValues?.get(1) }
        // m=<media> <port> <proto> <payload types…>
        val parts = lines[mLineIndex].split(" ")
        if (payloadTypes.isEmpty() || parts.size <= 3) {
            Timber.w("No payload types of %s in %s", codec, lines[mLineIndex])
            return sdpDescription
        }
        lines[mLineIndex] = (parts.take(3) + payloadTypes + parts.drop(3).filterNot { it in payloadTypes }).joinToString(" ")
        return lines.joinToString("\r\n")
    }
}
