package org.nortador.core.model

/**
 * Responses of the Nortador assistant: descriptions to show and commands to run.
 */
sealed interface NortadorResponse {
    /**
     * These interfaces are sealed, so an exhaustive when over responses must handle every object
     * added here.
     */
    sealed interface Description : NortadorResponse {
        data object NortadorChat : Description
    }

    sealed interface Command : NortadorResponse {
        data object TranslateText : Command
    }
}
