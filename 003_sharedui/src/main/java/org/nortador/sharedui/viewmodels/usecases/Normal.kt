package org.nortador.sharedui.viewmodels.usecases

/**
 * Tray icon state when every requirement is met.
 */
data object Normal : TrayIconState
