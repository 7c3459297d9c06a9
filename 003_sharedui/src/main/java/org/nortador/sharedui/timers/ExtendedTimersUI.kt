/*
 * A timers UI is started with callbacks that receive a duration text when a timer is added or
 * removed.
 */
package org.nortador.sharedui.timers

interface ExtendedTimersUI {
    fun start(
        onAdd: ((durationText: String) -> Unit),
        onRemove: ((durationText: String) -> Unit)
    )
}
