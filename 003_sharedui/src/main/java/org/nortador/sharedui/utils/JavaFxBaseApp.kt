package org.nortador.sharedui.utils

import javafx.application.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx

/**
 * Base class for any JavaFX application, containing a lifecycle scope running on the JavaFX dispatcher.
 */
abstract class JavaFxBaseApp : Application() {

    /**
     * SupervisorJob keeps one failing child from cancelling the other launched work.
     */
    val lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx.immediate)
}
