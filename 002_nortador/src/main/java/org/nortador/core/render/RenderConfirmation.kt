/*
 * A render offering one option with confirm and cancel titles and a suspend callback to run.
 */
package org.nortador.core.render

interface RenderConfirmation : Render {
    val option: Option

    sealed interface Option {
        val confirmTitle: String
        val cancelTitle: String
        val callback: suspend () -> Unit
    }

    interface Intent : Option

    interface Action : Option
}
