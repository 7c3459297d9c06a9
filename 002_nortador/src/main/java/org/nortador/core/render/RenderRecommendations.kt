/*
 * Describes a recommendations render whose options are either Intent or Action, each with a title
 * and a suspending callback.
 */
package org.nortador.core.render

interface RenderRecommendations : Render {
    val recommendations: List<Option>

    interface Intent : Option
    interface Action : Option

    sealed interface Option {
        val title: String
        val callback: suspend () -> Unit
    }
}
