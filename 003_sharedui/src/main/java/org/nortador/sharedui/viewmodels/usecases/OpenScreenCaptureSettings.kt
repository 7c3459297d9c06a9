package org.nortador.sharedui.viewmodels.usecases

/**
 * No-argument fun interface that is called with function syntax through its operator invoke.
 */
fun interface OpenScreenCaptureSettings {
    operator fun invoke()
}
