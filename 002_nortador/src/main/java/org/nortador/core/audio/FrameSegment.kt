/*
 * A segment carrying one audio frame plus its index, with session metadata exposed through
 * delegation to the wrapped session.
 */
package org.nortador.core.audio

data class FrameSegment(
    val frame: ByteArray,
    override val index: Int,
    private val session: SpeechSessionInfo,
) : SpeechSessionSegment, SpeechSessionInfo by session {

    /**
     * Compares frame bytes by content, because a ByteArray's default equality is identity and
     * would make equal frames unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FrameSegment

        if (!frame.contentEquals(other.frame)) return false
        if (index != other.index) return false
        if (session != other.session) return false

        return true
    }

    /**
     * Mixes the same three values that equals compares, so equal segments always hash alike.
     */
    override fun hashCode(): Int {
        var result = frame.contentHashCode()
        result = 31 * result + index
        result = 31 * result + session.hashCode()
        return result
    }

    /**
     * Prints only the frame length so that logging a segment does not dump its audio bytes.
     */
    override fun toString(): String {
        return "FrameSegment(frame size=${frame.size}, index=$index, session=$session)"
    }
}
