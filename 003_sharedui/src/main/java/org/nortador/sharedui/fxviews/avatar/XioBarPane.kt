/*
 * Base bar pane with three visual states. Each setter returns early if the pane is already in that
 * state. Otherwise it records the new state and swaps style classes, so exactly one of this
 * class's three classes remains. currentState is visible to subclasses; Transcript reads it to
 * choose its text ids.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.layout.AnchorPane

open class XioBarPane : AnchorPane() {

    companion object {
        private const val CSS_STYLE_DEFAULT = "xioball-default"
        private const val CSS_STYLE_ERROR = "xioball-warning"
        private const val CSS_STYLE_DISAMBIGUATION = "xioball-disambiguation"
    }

    protected enum class State {
        DEFAULT,
        ERROR,
        DISAMBIGUATION
    }

    // region properties
    protected var currentState: State = State.DEFAULT

    // endregion

    // region lifecycle
    init {
        styleClass += CSS_STYLE_DEFAULT
    }
    // endregion

    // region state change
    open fun setStateError() {
        // Returning early stops the error class from being added a second time.
        if (currentState == State.ERROR) {
            return
        }
        currentState = State.ERROR

        // Both other classes are removed because the previous state could be either one.
        styleClass.remove(CSS_STYLE_DEFAULT)
        styleClass.remove(CSS_STYLE_DISAMBIGUATION)
        styleClass += CSS_STYLE_ERROR
    }

    open fun setStateDefault() {
        if (currentState == State.DEFAULT) {
            return
        }

        currentState = State.DEFAULT

        styleClass.remove(CSS_STYLE_ERROR)
        styleClass.remove(CSS_STYLE_DISAMBIGUATION)
        styleClass += CSS_STYLE_DEFAULT
    }

    open fun setStateDisambiguation() {
        if (currentState == State.DISAMBIGUATION) {
            return
        }

        currentState = State.DISAMBIGUATION

        styleClass.remove(CSS_STYLE_ERROR)
        styleClass.remove(CSS_STYLE_DEFAULT)
        styleClass += CSS_STYLE_DISAMBIGUATION
    }
    // endregion
}
