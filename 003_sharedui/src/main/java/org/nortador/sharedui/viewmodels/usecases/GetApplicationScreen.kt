/*
 * Declares an invokable call returning a JavaFX Screen; CurrentScreenState calls it at
 * construction and after each screen-list change.
 */
package org.nortador.sharedui.viewmodels.usecases

import javafx.stage.Screen

interface GetApplicationScreen {
    operator fun invoke() : Screen
}
