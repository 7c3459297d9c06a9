package org.nortador.soundrecorder.permissions.foundation

import com.sun.jna.Callback
import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import mu.KotlinLogging

/**
 * The class methods of AVFoundation's AVCaptureDevice that read and request the user's permission
 * for a media type (macOS only).
 */
public object AVCaptureDevice {
    private val logger = KotlinLogging.logger { }

    /**
     * Null when the runtime has no AVCaptureDevice class; it is resolved once.
     */
    private val captureDeviceClass: Pointer? by lazy {
        // Loading the framework registers its Objective-C classes
        NativeLibrary.getInstance("AVFoundation")
        Foundation.INSTANCE.objc_getClass("AVCaptureDevice")
    }

    /**
     * Null when the status is none of the known values.
     */
    @JvmStatic
    public fun getAuthorizationStatus(mediaType: NSString): AVAuthorizationStatus? =
        AVAuthorizationStatus.byValue(
            Foundation.INSTANCE.objc_msgSend(
                captureDeviceClass,
                Foundation.INSTANCE.sel_registerName("authorizationStatusForMediaType:"),
                mediaType.id
            )
        )

    /**
     * Shows the system prompt when the user has not been asked yet and returns at once; the answer
     * is only logged, and is read later through [getAuthorizationStatus].
     */
    @JvmStatic
    public fun requestAccessForMediaType(mediaType: NSString) {
        // Returns before the user answers; the handler runs later, on a queue the system chooses.
        Foundation.INSTANCE.objc_msgSend(
            captureDeviceClass,
            Foundation.INSTANCE.sel_registerName("requestAccessForMediaType:completionHandler:"),
            mediaType.id,
            completionHandler.pointer
        )
    }

    internal fun interface GrantedCallback : Callback {
        fun invoke(block: Pointer?, granted: Byte)
    }

    /**
     * Held in a field so that JNA's native stub is not garbage collected while the block still
     * points at it.
     */
    private val grantedCallback = GrantedCallback { _, granted ->
        logger.info { "Media access granted: ${granted.toInt() != 0}" }
    }

    /**
     * The completion handler, as a global block (one without captured variables, which the runtime
     * never copies or frees). Kept for the life of the process, like [grantedCallback] it calls.
     */
    private val completionHandler: BlockLiteral by lazy { BlockLiteral(grantedCallback).apply { write() } }

    /**
     * Follows the block literal layout: 8 + 4 + 4 + 8 + 8 = 32 bytes on a 64-bit system, which is
     * the size written to descriptor.
     */
    @Structure.FieldOrder("isa", "flags", "reserved", "invoke", "descriptor")
    internal class BlockLiteral(callback: Callback) : Structure() {
        @JvmField
        var isa: Pointer? = NativeLibrary.getInstance("System").getGlobalVariableAddress("_NSConcreteGlobalBlock")

        @JvmField
        var flags: Int = BLOCK_IS_GLOBAL

        @JvmField
        var reserved: Int = 0

        @JvmField
        var invoke: Callback? = callback

        @JvmField
        var descriptor: Pointer? = Memory(16).apply {
            // reserved, then the size of the block literal
            setLong(0, 0)
            setLong(8, 32)
        }

        private companion object {
            /**
             * Marks the block as global, so the runtime neither copies nor frees it.
             */
            const val BLOCK_IS_GLOBAL = 1 shl 28
        }
    }
}
