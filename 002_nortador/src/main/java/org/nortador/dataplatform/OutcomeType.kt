package org.nortador.dataplatform

/**
 * Whether what an event records succeeded (was consumed) or failed.
 */
enum class OutcomeType {
    /**
     * Events carry this name as outcomeType, so renaming it changes their data.
     */
    CONSUMED,
    FAILED,
}
