/*
 * Signals a payload larger than CLOUD_API_MAX_PAYLOAD_SIZE and names both sizes in its message.
 */
package org.nortador.core.cloudclient

public class PayloadTooBigException(payloadSize: Int): Exception() {
    override val message: String = "Payload is too big: $payloadSize exceeds $CLOUD_API_MAX_PAYLOAD_SIZE"
}
