package org.nortador.sharedui.viewmodels.usecases

/**
 * Commands for opening or closing Nortador from the widget.
 */
enum class WidgetCommand {
    OPEN_NORTADOR,
    CLOSE_NORTADOR,
}
