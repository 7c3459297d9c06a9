package org.nortador.sharedui.viewmodels.usecases

/**
 * Tray icon state when only a soft requirement, the battery level or the browser extension, fails.
 */
data object Warning : TrayIconState
