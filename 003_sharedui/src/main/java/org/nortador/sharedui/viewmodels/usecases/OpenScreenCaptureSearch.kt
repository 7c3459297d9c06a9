package org.nortador.sharedui.viewmodels.usecases

/**
 * Fun interface that receives one non-null url String on each call.
 */
fun interface OpenScreenCaptureSearch {
    operator fun invoke(url: String)
}
