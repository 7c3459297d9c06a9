/*
 * Holds the suspend callback and the confirm and cancel titles for an intent confirmation.
 */
package org.nortador.core.render

internal data class IntentConfirmationImpl(
    override val callback: suspend () -> Unit,
    override val confirmTitle: String,
    override val cancelTitle: String
) : RenderConfirmation.Intent
