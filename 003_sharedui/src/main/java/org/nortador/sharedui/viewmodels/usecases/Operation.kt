package org.nortador.sharedui.viewmodels.usecases

/**
 * Two-value enum, Quit or Restart, carried by QuitOrRestartBroadcastUseCase's operationFlow and
 * passed to notifyOperation.
 */
enum class Operation { Quit, Restart }
