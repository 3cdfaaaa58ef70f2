/*
 * Checks CodecUtils.preferCodec on a two-section SDP; as these cases show, the third argument
 * picks the section, true for audio and false for video.
 */
package com.lorvelin.roulette.webrtc.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class CodecUtilsTest {

    private val sdp = listOf(
        "v=0",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 0",
        "a=rtpmap:111 opus/48000/2",
        "a=rtpmap:103 ISAC/16000",
        "a=rtpmap:0 PCMU/8000",
        "m=video 9 UDP/TLS/RTP/SAVPF 107 100 101 96",
        "a=rtpmap:107 H264/90000",
        "a=rtpmap:100 VP8/90000",
        "a=rtpmap:101 VP9/90000",
        "a=rtpmap:96 VP8/90000",
        ""
    ).joinToString("\r\n")

    @Test
    fun theCodecsPayloadTypesMoveToTheFrontOfItsSectionOnly() {
        val preferred = CodecUtils.preferCodec(sdp, "VP8", false)

        // VP8 maps to both 100 and 96, so both move ahead in their own order and 107, 101 follow:
        // 107 100 101 96 becomes 100 96 107 101, while the audio line stays as it was.
        assertEquals(sdp.replace("SAVPF 107 100 101 96", "SAVPF 100 96 107 101"), preferred)
        assertEquals(sdp.replace("SAVPF 111 103 0", "SAVPF 103 111 0"), CodecUtils.preferCodec(sdp, "ISAC", true))
    }

    @Test
    fun anUnknownCodecOrAMissingSectionLeavesTheSdpAsItIs() {
        assertEquals(sdp, CodecUtils.preferCodec(sdp, "AV1", false))
        // opus exists only in the audio section, so asking for it in the video section changes
        // nothing.
        assertEquals(sdp, CodecUtils.preferCodec(sdp, "opus", false))
        val audioOnly = sdp.substringBefore("m=video")
        assertEquals(audioOnly, CodecUtils.preferCodec(audioOnly, "VP8", false))
    }
}
