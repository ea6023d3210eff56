package jetbrains.gap.resource.pojo

import java.io.ByteArrayOutputStream

/**
 * The buffer is usually longer than the written data, so use size() for the byte count.
 */
class GapLightByteArrayOutputStream : ByteArrayOutputStream() {
    // Returns the internal buffer without copying it
    override fun toByteArray(): ByteArray {
        return buf
    }
}
