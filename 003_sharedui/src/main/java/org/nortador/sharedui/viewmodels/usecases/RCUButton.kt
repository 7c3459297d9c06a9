package org.nortador.sharedui.viewmodels.usecases

/**
 * Four-value enum naming the button that each RCUEvent carries, including a separate IGNORED
 * value.
 */
enum class RCUButton {
    MIC,
    OVERLAY,
    BACK,
    IGNORED,
}
