/*
 * Holds the suspend callback and the confirm and cancel titles for an action confirmation.
 */
package org.nortador.core.render

internal data class ActionConfirmationImpl(
    override val callback: suspend () -> Unit,
    override val confirmTitle: String,
    override val cancelTitle: String
) : RenderConfirmation.Action
