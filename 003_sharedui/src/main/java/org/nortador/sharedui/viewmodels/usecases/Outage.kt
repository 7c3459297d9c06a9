package org.nortador.sharedui.viewmodels.usecases

/**
 * Singleton data object implementing TrayIconState, and its generated toString gives Outage.
 */
data object Outage : TrayIconState
