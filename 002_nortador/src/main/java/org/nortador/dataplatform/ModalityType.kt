package org.nortador.dataplatform

/**
 * How the user started what an event records: by voice through push-to-talk, or with a remote
 * button.
 */
enum class ModalityType {
    PTT_VOICE,
    RCU,
}
